/*
 * Immutable row of a queue listing. A null name becomes empty, and the party is copied into an
 * unmodifiable list, which throws on a null list. unitSize counts the owner plus one per member,
 * so a leader with two members gives 3.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One entry in a queue listing.
 *
 * @param owner   the entry's identity — the leader's uuid for a party, the player's own otherwise.
 * @param party   the other members who have queued with them.
 * @param online  whether the entry's owner is online.
 */
public record QueueEntry(
        UUID owner,
        String name,
        List<UUID> party,
        int position,
        int priority,
        long joinedAt,
        boolean online) {

    public QueueEntry {
        Objects.requireNonNull(owner, "owner");
        name = name == null ? "" : name;
        party = List.copyOf(party);
    }

    /** How many players the entry stands for: the owner plus the party members. */
    public int unitSize() {
        return party.size() + 1;
    }
}
