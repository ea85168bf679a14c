/* Stand-in for Bukkit's FoodLevelChangeEvent: a player's food level is about to change. */
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

/**
 * setFoodLevel stores any value, unlike Bukkit, which clamps it to 0 to 20.
 */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private int foodLevel;
    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity entity, int foodLevel) {
        super(entity);
        this.foodLevel = foodLevel;
    }

    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { this.foodLevel = level; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
