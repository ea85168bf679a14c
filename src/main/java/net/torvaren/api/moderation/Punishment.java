/*
 * Immutable sanction record. The canonical constructor requires id, target and type and turns
 * every other null string into an empty one, so the query methods test for emptiness instead of
 * null. Changes never mutate the record: revoke and replace return inactive copies that differ in
 * revoker and time, and in either the revoke reason or the successor id, which is how lifted and
 * replaced tell them apart. inForce compares expiresAt against a caller-supplied epoch-millis
 * time.
 */
package net.torvaren.api.moderation;

import java.util.Objects;
import java.util.UUID;

/**
 * One sanction, as it is recorded.
 *
 * <p>The trailing fields default to empty on the shorter constructor. Revoking or replacing returns an
 * inactive copy rather than removing the record.
 *
 * @param addressHash a hash of the address a ban was pinned to, empty when it wasn't
 * @param template    the template it was applied from, empty when none
 * @param replacedBy  the record that superseded this one, empty when none
 * @param revokeReason why this record was lifted, empty when none was given
 */
public record Punishment(
        String id,
        UUID target,
        String targetName,
        PunishmentType type,
        String reason,
        String actor,
        long createdAt,
        long expiresAt,
        boolean active,
        String revokedBy,
        long revokedAt,
        String template,
        String note,
        String addressHash,
        String revokeReason,
        String replacedBy) {

    /**
     * The numeric fields are left as given; a revokedAt of zero or less means lifted() reports
     * false.
     */
    public Punishment {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(type, "type");
        targetName = targetName == null ? "" : targetName;
        reason = reason == null ? "" : reason;
        actor = actor == null ? "" : actor;
        revokedBy = revokedBy == null ? "" : revokedBy;
        template = template == null ? "" : template;
        note = note == null ? "" : note;
        addressHash = addressHash == null ? "" : addressHash;
        revokeReason = revokeReason == null ? "" : revokeReason;
        replacedBy = replacedBy == null ? "" : replacedBy;
    }

    /** A record with no template, note, address, revoke reason or successor. */
    public Punishment(
            String id,
            UUID target,
            String targetName,
            PunishmentType type,
            String reason,
            String actor,
            long createdAt,
            long expiresAt,
            boolean active,
            String revokedBy,
            long revokedAt) {
        // Delegates with empty strings for the five trailing fields, so the canonical
        // constructor's checks still run.
        this(
                id,
                target,
                targetName,
                type,
                reason,
                actor,
                createdAt,
                expiresAt,
                active,
                revokedBy,
                revokedAt,
                "",
                "",
                "",
                "",
                "");
    }

    /** {@code expiresAt <= 0} means the sanction never lapses. */
    public boolean permanent() {
        // Zero or any negative expiry counts as permanent.
        return expiresAt <= 0L;
    }

    /** Whether this still applies at {@code now}, epoch millis. */
    public boolean inForce(long now) {
        // All three conditions are needed: still active, a lasting type, and either permanent or
        // expiring after now. A KICK or WARN is therefore never in force, and a ban expiring
        // exactly at now has already lapsed.
        return active && type.lasting() && (permanent() || expiresAt > now);
    }

    /** Whether this ban was pinned to an address. */
    public boolean addressBound() {
        return !addressHash.isEmpty();
    }

    /** Whether this record was applied from a template. */
    public boolean fromTemplate() {
        return !template.isEmpty();
    }

    /** Whether this sanction was revoked rather than replaced. */
    public boolean lifted() {
        // A replaced record also carries a revokedAt, so the check for an empty successor keeps it
        // from counting as lifted. A record revoked with at 0 does not count as lifted either.
        return revokedAt > 0L && replacedBy.isEmpty();
    }

    /** Whether a later record took this one's place. */
    public boolean replaced() {
        return !replacedBy.isEmpty();
    }

    /** Total duration implied by {@code createdAt}/{@code expiresAt}; 0 when permanent. */
    public long length() {
        // Example: created at 1000 and expiring at 4000 gives 3000. An expiry before creation
        // gives 0 rather than a negative length.
        return permanent() ? 0L : Math.max(0L, expiresAt - createdAt);
    }

    /**
     * Revokes with an empty reason.
     */
    public Punishment revoke(String by, long at) {
        return revoke(by, at, "");
    }

    /** Returns this record marked lifted by {@code by} at {@code at}. */
    public Punishment revoke(String by, long at, String why) {
        // Keeps every original field, sets active to false, and clears replacedBy so that the copy
        // counts as lifted. Revoking an already inactive record still produces a new copy.
        return new Punishment(
                id, target, targetName, type, reason, actor, createdAt, expiresAt, false, by, at, template, note,
                addressHash, why, "");
    }

    /** Marks this record superseded by {@code successor} rather than lifted. */
    public Punishment replace(String by, long at, String successor) {
        // Works like revoke, but clears the revoke reason and records the successor id. An empty
        // successor makes the copy look lifted instead of replaced.
        return new Punishment(
                id, target, targetName, type, reason, actor, createdAt, expiresAt, false, by, at, template, note,
                addressHash, "", successor);
    }
}
