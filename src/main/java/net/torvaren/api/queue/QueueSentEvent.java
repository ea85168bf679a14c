/*
 * Immutable event raised after an entry has been moved to a server, with the wait from joining in
 * milliseconds and a size; target, server and player must not be null, and the party is copied.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired once a queued entry has been sent to {@link #server()}.
 *
 * @param waitedMillis time from joining to being sent.
 */
public record QueueSentEvent(
        QueueTarget target,
        String server,
        UUID player,
        List<UUID> party,
        long waitedMillis,
        int size) implements TorvarenEvent {

    public QueueSentEvent {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(player, "player");
        party = List.copyOf(party);
    }
}
