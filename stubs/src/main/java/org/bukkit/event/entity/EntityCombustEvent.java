/* Stand-in for Bukkit's EntityCombustEvent: an entity catches fire. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * No burn duration, unlike Bukkit's getDuration.
 */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public EntityCombustEvent(Entity entity) {
        super(entity);
    }


    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
