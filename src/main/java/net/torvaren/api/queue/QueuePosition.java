/*
 * Immutable view of one entry's place in one queue, readable by the owner or by any party member.
 * The party is copied into an unmodifiable list, and target and owner must not be null.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Where a player stands in one queue.
 *
 * @param target   whether this is a group queue or a standalone server queue.
 * @param owner    the queued entry — the <em>leader</em>, for a party.
 * @param party    the other members of an entry queued as a party. Empty for solo queueing.
 * @param position the player's place in that queue, starting at 1.
 * @param size     how many entries are waiting in it.
 * @param players  how many <em>players</em> they add up to, party members included.
 * @param paused   whether the queue is paused.
 * @param joinedAt epoch millis at which the entry was queued.
 * @param online   whether the entry's owner is online.
 */
public record QueuePosition(
        QueueTarget target,
        UUID owner,
        List<UUID> party,
        int position,
        int size,
        int players,
        int priority,
        boolean paused,
        long joinedAt,
        boolean online) {

    public QueuePosition {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(owner, "owner");
        party = List.copyOf(party);
    }

    /** {@code true} when the player is at the front. */
    public boolean first() {
        // Positions count from 1, so only the entry at the head returns true.
        return position == 1;
    }

    /** How many players the entry stands for: the owner plus the party members. */
    public int unitSize() {
        // Example: a leader queued with two party members gives 3.
        return party.size() + 1;
    }

    /** Whether {@code player} is the owner or a member of the queued party. */
    public boolean includes(UUID player) {
        // Lets a party member find the leader's entry as well as the leader.
        return owner.equals(player) || party.contains(player);
    }
}
