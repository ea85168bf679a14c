/*
 * Immutable input for issuing a punishment. The constructor requires target and type, turns null
 * strings into empty ones, and maps any non-positive duration to null. The of factory and the with
 * methods build variants that go through the same normalization.
 */
package net.torvaren.api.moderation;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

/**
 * What a caller presents to be sanctioned. A zero or negative duration becomes {@code null}.
 */
public record PunishmentRequest(
        UUID target,
        String targetName,
        PunishmentType type,
        String reason,
        String actor,
        Duration duration,
        String template,
        String note,
        String addressHash) {

    public PunishmentRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(type, "type");
        targetName = targetName == null ? "" : targetName;
        reason = reason == null ? "" : reason;
        actor = actor == null ? "" : actor;
        template = template == null ? "" : template;
        note = note == null ? "" : note;
        addressHash = addressHash == null ? "" : addressHash;
        // Example: Duration.ZERO and minus one hour both become null, so a non-positive duration
        // looks the same as none.
        if (duration != null && (duration.isZero() || duration.isNegative())) {
            duration = null;
        }
    }

    /** A request with no template, note or address. */
    public static PunishmentRequest of(
            UUID target, String targetName, PunishmentType type, String reason, String actor, Duration duration) {
        return new PunishmentRequest(target, targetName, type, reason, actor, duration, "", "", "");
    }

    /**
     * Replaces the template and note together and keeps the address hash; null arguments become
     * empty.
     */
    public PunishmentRequest withTemplate(String templateId, String templateNote) {
        return new PunishmentRequest(
                target, targetName, type, reason, actor, duration, templateId, templateNote, addressHash);
    }

    /** Pins this request to an address hash. */
    public PunishmentRequest withAddress(String hash) {
        // A null hash becomes empty, which leaves the request unpinned according to addressBound
        // on the issued record.
        return new PunishmentRequest(target, targetName, type, reason, actor, duration, template, note, hash);
    }
}
