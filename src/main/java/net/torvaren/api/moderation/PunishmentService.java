/*
 * Contract for the punishment backend, with every operation returning a CompletableFuture.
 * Implementations must provide the six-argument punish, active, history and the three-argument
 * revoke. The request-based punish, the address lookup, the inForce listing and the revoke with a
 * reason have defaults that drop the extra data or return empty results, so an implementation that
 * supports those features overrides them.
 */
package net.torvaren.api.moderation;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Issues, revokes and queries punishments.
 */
public interface PunishmentService {

    /**
     * Issues a punishment.
     */
    CompletableFuture<Punishment> punish(
            UUID target,
            String targetName,
            PunishmentType type,
            String reason,
            String actor,
            Duration duration);

    /**
     * Issues a punishment from a request. By default the template, note and address are ignored.
     */
    default CompletableFuture<Punishment> punish(PunishmentRequest request) {
        // Only six request fields reach the base method; template, note and addressHash are lost
        // unless this is overridden. The duration arrives already set to null when it was
        // non-positive.
        return punish(
                request.target(),
                request.targetName(),
                request.type(),
                request.reason(),
                request.actor(),
                request.duration());
    }

    /** The active sanction of the given type, empty when there is none. */
    CompletableFuture<Optional<Punishment>> active(UUID target, PunishmentType type);

    /**
     * The active punishment pinned to this address hash; empty by default.
     */
    default CompletableFuture<Optional<Punishment>> activeForAddress(String addressHash) {
        // Returns an already completed empty result, so no address-bound sanction is found unless
        // this is overridden.
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * The punishments issued to the target.
     */
    CompletableFuture<List<Punishment>> history(UUID target);

    /** Every sanction of the type still in force; empty by default. */
    default CompletableFuture<List<Punishment>> inForce(PunishmentType type) {
        // Completed immediately with an immutable empty list.
        return CompletableFuture.completedFuture(List.of());
    }

    /**
     * Revokes the active punishment of the type, if any.
     *
     * @return the record that was revoked, or an empty optional when nothing was active
     */
    CompletableFuture<Optional<Punishment>> revoke(UUID target, PunishmentType type, String actor);

    /** {@link #revoke(UUID, PunishmentType, String)} with a reason; by default the reason is ignored. */
    default CompletableFuture<Optional<Punishment>> revoke(
            UUID target, PunishmentType type, String actor, String reason) {
        // The reason is dropped before delegating to the three-argument revoke.
        return revoke(target, type, actor);
    }
}
