/* Stand-in for Bukkit's ProjectileHitEvent: a projectile hit an entity or a block. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

/**
 * Keeps only the hit block; Bukkit's event also reports getHitEntity.
 */
public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private final Block hitBlock;
    private boolean cancelled;

    public ProjectileHitEvent(Projectile entity, Block hitBlock) {
        super(entity);
        this.hitBlock = hitBlock;
    }

    @Override public Projectile getEntity() { return (Projectile) entity; }
    public Block getHitBlock() { return hitBlock; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
