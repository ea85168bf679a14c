/* Stand-in for Bukkit's EntityTargetEvent: a mob picks a target. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * No target reason, unlike Bukkit's getReason.
 */
public class EntityTargetEvent extends EntityEvent implements Cancellable {
    private Entity target;
    private boolean cancelled;

    public EntityTargetEvent(Entity entity, Entity target) {
        super(entity);
        this.target = target;
    }

    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
