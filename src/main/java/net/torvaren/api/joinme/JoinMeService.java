/*
 * The asynchronous Join-Me contract, in which every query and action returns a CompletableFuture.
 * Default methods are built on the abstract ones: the UUID overloads of create and preview wrap
 * JoinMeRequest.of, byCreator filters active, cancelFor chains byCreator into cancel, and the
 * one-argument registerHandler uses the server-wide scope, which has the lowest specificity.
 */
package net.torvaren.api.joinme;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.event.Subscription;

/**
 * The Join-Me service: a creator broadcasts a "join me!" to their fellow
 * players, who can then join the spot.
 *
 * <p>Obtain it via {@link JoinMeApi#service()}.
 */
public interface JoinMeService {

    /**
     * Creates a Join-Me for the creator of the request.
     *
     * @return {@link JoinMeResult#success} with the created Join-Me, or an error status.
     */
    CompletableFuture<JoinMeResult> create(JoinMeRequest request);

    /**
     * Shortcut: creates a spot with all configured defaults.
     *
     * @param creator The creator of this broadcast.
     */
    default CompletableFuture<JoinMeResult> create(UUID creator) {
        return create(JoinMeRequest.of(creator));
    }

    /**
     * What a spot would look like and whether creating it would succeed, with
     * the {@link JoinMeResult#status() expected result} and the
     * {@link JoinMeResult#waitMillis() remaining cooldown}. No spot is created.
     */
    CompletableFuture<JoinMeResult> preview(JoinMeRequest request);

    /**
     * Shortcut: preview of the plain spot of a player — see {@link #preview(JoinMeRequest)}.
     */
    default CompletableFuture<JoinMeResult> preview(UUID creator) {
        return preview(JoinMeRequest.of(creator));
    }

    /**
     * All currently active Join-Mes.
     */
    CompletableFuture<List<JoinMe>> active();

    /**
     * All spots the viewer may see.
     */
    CompletableFuture<List<JoinMe>> visibleTo(UUID viewer);

    /**
     * A single Join-Me by id.
     */
    CompletableFuture<Optional<JoinMe>> find(String id);

    /**
     * The active Join-Me of a creator — or empty.
     */
    default CompletableFuture<Optional<JoinMe>> byCreator(UUID creator) {
        // Takes the first active spot whose creator matches; if several exist, which one is
        // returned depends on the order of the list that active returns.
        return active().thenApply(list -> list.stream()
                .filter(joinMe -> joinMe.creator().equals(creator)).findFirst());
    }

    /**
     * Brings the player over to the Join-Me with the given id.
     */
    CompletableFuture<JoinMeResult> join(UUID player, String id);

    /**
     * Cancels the Join-Me with the given id.
     *
     * @return {@code true} if a spot was actually removed.
     */
    CompletableFuture<Boolean> cancel(String id);

    /**
     * Cancels the active Join-Me of the creator; {@code false} if there is none.
     */
    default CompletableFuture<Boolean> cancelFor(UUID creator) {
        // thenCompose flattens the inner cancel future; with no active spot, an already completed
        // false future is returned without calling cancel.
        return byCreator(creator).thenCompose(found -> found
                .map(joinMe -> cancel(joinMe.id()))
                .orElseGet(() -> CompletableFuture.completedFuture(false)));
    }

    /**
     * Registers a handler for the spots the scope covers.
     *
     * @return handle to undo the registration.
     */
    Subscription registerHandler(JoinMeScope scope, JoinMeHandler handler);

    /**
     * Shortcut: {@link #registerHandler(JoinMeScope, JoinMeHandler) registers}
     * with {@link JoinMeScope#server()}.
     */
    default Subscription registerHandler(JoinMeHandler handler) {
        return registerHandler(JoinMeScope.server(), handler);
    }

    /**
     * The registered handlers.
     */
    List<JoinMeHandler> handlers();
}
