/*
 * Immutable event raised after an entry leaves a queue, with the party, the size and a Reason,
 * which must not be null. Each Reason maps to and from a lowercase hyphenated id, so
 * SENT_ELSEWHERE reads as "sent-elsewhere".
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired once a player — or their whole party — left a queue.
 *
 * @param reason why the entry left.
 */
public record QueueLeftEvent(
        QueueTarget target,
        UUID player,
        List<UUID> party,
        QueueLeftEvent.Reason reason,
        int size) implements TorvarenEvent {

    public QueueLeftEvent {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(reason, "reason");
        party = List.copyOf(party);
    }

    /** Why the entry left the queue. */
    public enum Reason {

        /** They left the queue themselves. */
        LEFT,

        /** They switched server. */
        SWITCHED_SERVER,

        /** They disconnected. */
        DISCONNECTED,

        /** They joined another queue. */
        OTHER_QUEUE,

        /** They were sent elsewhere. */
        SENT_ELSEWHERE,

        /** Their party changed while they were waiting. */
        PARTY_CHANGED,

        /** The queue was cleared. */
        CLEARED,

        /** Something went wrong. */
        FAILED;

        public String id() {
            // Example: PARTY_CHANGED becomes "party-changed"; the root locale keeps the
            // lowercasing independent of the default locale.
            return name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
        }

        public static java.util.Optional<Reason> byId(String id) {
            for (Reason reason : values()) {
                // Matching is exact and case-sensitive, so "Left" or "left " finds nothing; a null
                // id matches nothing because equals returns false for it.
                if (reason.id().equals(id)) return java.util.Optional.of(reason);
            }
            return java.util.Optional.empty();
        }
    }
}
