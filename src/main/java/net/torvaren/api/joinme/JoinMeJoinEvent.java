/*
 * A cancellable event carrying the joining player and an immutable JoinMe snapshot. Only the
 * cancelled flag is mutable, and it is volatile, so a listener's veto on one thread is seen by the
 * publisher on another.
 */
package net.torvaren.api.joinme;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired when a player wants to join a Join-Me.
 *
 * <p>Cancellable: this is where gamemode-specific preconditions belong — the
 * listener can inspect the snapshot and decide.
 */
public final class JoinMeJoinEvent implements TorvarenEvent, Cancellable {

    private final UUID player;
    private final JoinMe joinMe;
    private volatile boolean cancelled;

    public JoinMeJoinEvent(UUID player, JoinMe joinMe) {
        this.player = Objects.requireNonNull(player, "player");
        this.joinMe = Objects.requireNonNull(joinMe, "joinMe");
    }

    /** The player who wants to join. */
    public UUID player() {
        return player;
    }

    /** The targeted snapshot. */
    public JoinMe joinMe() {
        return joinMe;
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
