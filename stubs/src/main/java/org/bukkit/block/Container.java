/* Stand-in for Bukkit's Container: the state of a block with an inventory (chest, barrel ...). */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();
}
