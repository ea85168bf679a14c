/* Stand-in for Bukkit's InventoryView: what a player has open, a top inventory over the player's own (raw slots count top first). */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    Component title();
    int countSlots();
    /** The inventory a raw slot belongs to, null outside. */
    Inventory getInventory(int rawSlot);
    /** The slot index inside the inventory of the raw slot. */
    int convertSlot(int rawSlot);
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    void close();
}
