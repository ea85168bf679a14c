/*
 * Cancellable event raised before a queued entry is moved to a server, with the queue, the server,
 * the owning player and the party. Only the party is copied into an unmodifiable list; the other
 * fields are stored as given, without null checks. The volatile cancelled flag lets a listener's
 * decision be read on another thread.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired before a queued player (or their party) is sent to {@link #server()}.
 *
 * <p>Cancellable: a plugin can hold the send back.
 */
public final class QueueSendEvent implements TorvarenEvent, Cancellable {

    private final QueueTarget target;
    private final String server;
    private final UUID player;
    private final List<UUID> party;
    private volatile boolean cancelled;

    public QueueSendEvent(QueueTarget target, String server, UUID player, List<UUID> party) {
        this.target = target;
        this.server = server;
        this.player = player;
        this.party = List.copyOf(party);
    }

    public QueueTarget target() {
        return target;
    }

    public String server() {
        return server;
    }

    public UUID player() {
        return player;
    }

    public List<UUID> party() {
        return party;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
