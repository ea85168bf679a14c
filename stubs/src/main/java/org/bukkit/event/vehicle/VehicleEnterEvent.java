/* Stand-in for Bukkit's VehicleEnterEvent: an entity gets into a vehicle. */
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class VehicleEnterEvent extends Event implements Cancellable {
    /**
     * Unlike Bukkit's, the vehicle itself is not held.
     */
    private final Entity entered;
    private boolean cancelled;

    public VehicleEnterEvent(Entity entered) {
        super();
        this.entered = entered;
    }

    public Entity getEntered() { return entered; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
