/* Stand-in for Bukkit's LightningStrikeEvent: lightning strikes in a world. */
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class LightningStrikeEvent extends Event implements Cancellable {
    private final World world;
    /**
     * Unlike Bukkit's, no cause of the strike is recorded.
     */
    private final LightningStrike lightning;
    private boolean cancelled;

    public LightningStrikeEvent(World world, LightningStrike lightning) {
        super();
        this.world = world;
        this.lightning = lightning;
    }

    public World getWorld() { return world; }
    public LightningStrike getLightning() { return lightning; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
