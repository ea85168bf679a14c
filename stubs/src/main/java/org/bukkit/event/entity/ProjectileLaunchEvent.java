/* Stand-in for Bukkit's ProjectileLaunchEvent: a projectile was launched. */
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

/**
 * Extends EntityEvent here, unlike Bukkit, where it extends EntitySpawnEvent.
 */
public class ProjectileLaunchEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public ProjectileLaunchEvent(Projectile entity) {
        super(entity);
    }

    @Override public Projectile getEntity() { return (Projectile) entity; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
