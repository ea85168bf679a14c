/* Stand-in for Bukkit's Item: a dropped item stack entity. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setPickupDelay(int ticks);
    void setCanPlayerPickup(boolean canPickup);
    void setCanMobPickup(boolean canPickup);
    void setWillAge(boolean willAge);
}
