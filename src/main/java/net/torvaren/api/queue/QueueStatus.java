/*
 * Outcome codes for a join request, each with a lowercase hyphenated id that byId maps back to the
 * constant. waiting groups the two outcomes that leave a player in line.
 */
package net.torvaren.api.queue;

import java.util.Locale;
import java.util.Optional;

/**
 * How a join request ended up.
 */
public enum QueueStatus {

    /** The player was sent straight through. */
    SENT,

    /** The player is waiting in line. */
    QUEUED,

    /** The player was already waiting. */
    ALREADY_QUEUED,

    /** The player is already there. */
    ALREADY_THERE,

    /** Only the party leader may do this. */
    NOT_LEADER,

    /** No such queue target. */
    UNKNOWN_TARGET,

    /** No server is available. */
    NO_SERVER,

    /** The player or backend is offline. */
    OFFLINE,

    /** A plugin cancelled the join. */
    CANCELLED,

    /** Queueing is disabled. */
    DISABLED,

    /** Anything else. */
    FAILED;

    /** {@code true} when the player is waiting rather than moving. */
    public boolean waiting() {
        return this == QUEUED || this == ALREADY_QUEUED;
    }

    /** The lowercase, hyphenated spelling of this status. */
    public String id() {
        // Example: ALREADY_THERE becomes "already-there"; the root locale keeps this independent
        // of the default locale.
        return name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
    }

    public static java.util.Optional<QueueStatus> byId(String id) {
        // A null id returns empty at once; otherwise matching is exact, so "Queued" or
        // "already_queued" is not found.
        if (id == null) return java.util.Optional.empty();
        for (QueueStatus status : values()) {
            if (status.id().equals(id)) return java.util.Optional.of(status);
        }
        return java.util.Optional.empty();
    }
}
