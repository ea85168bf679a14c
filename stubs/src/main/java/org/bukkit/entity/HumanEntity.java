/* Stand-in for Bukkit's HumanEntity: a player body with inventories, game mode and the open inventory view. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    @Override
    PlayerInventory getInventory();
    Inventory getEnderChest();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    boolean isSleeping();
}
