/* Stand-in for Bukkit's EntityDamageByEntityEvent: an entity is hurt by another entity. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity entity, Entity damager, DamageCause cause) {
        super(entity, cause);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
