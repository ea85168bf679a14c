/* Stand-in for Bukkit's EntityTargetLivingEntityEvent: a mob picks a living target. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class EntityTargetLivingEntityEvent extends EntityTargetEvent {

    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity livingTarget) {
        super(entity, livingTarget);
    }

    @Override public LivingEntity getTarget() { return (LivingEntity) super.getTarget(); }
}
