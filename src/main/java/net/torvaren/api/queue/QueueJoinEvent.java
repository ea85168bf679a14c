/*
 * Cancellable event raised before a player, or a party led by them, is put into a queue. Only the
 * party list is copied into an unmodifiable list; target and player are stored as given, without
 * null checks. The cancelled flag is volatile, so a value set by a listener on one thread is seen
 * by a later isCancelled call on another.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired before a player — or their whole party — joins a queue.
 *
 * <p>Cancellable: a plugin can keep a player out of the line.
 */
public final class QueueJoinEvent implements TorvarenEvent, Cancellable {

    private final QueueTarget target;
    private final UUID player;
    private final List<UUID> party;
    private volatile boolean cancelled;

    public QueueJoinEvent(QueueTarget target, UUID player, List<UUID> party) {
        this.target = target;
        this.player = player;
        this.party = List.copyOf(party);
    }

    public QueueTarget target() {
        return target;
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
