/*
 * Immutable event raised after an entry is queued, with its position and the queue size at that
 * moment; target and player must not be null, and the party is copied.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired once a player — or their whole party — is queued.
 *
 * @param position the place in line at the moment of joining.
 */
public record QueueJoinedEvent(
        QueueTarget target,
        UUID player,
        List<UUID> party,
        int position,
        int size) implements TorvarenEvent {

    public QueueJoinedEvent {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(player, "player");
        party = List.copyOf(party);
    }
}
