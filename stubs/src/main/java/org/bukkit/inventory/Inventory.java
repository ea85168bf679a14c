/* Stand-in for Bukkit's Inventory: numbered slots of item stacks (see net.torvaren.stubs.server.StandInInventory). */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    /** Adds the stacks (merging into similar ones, then empty slots); what did not fit is returned by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** Takes the stacks' amounts from similar stacks; what was not found is returned by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    boolean isEmpty();
    void clear();
    void clear(int index);
    InventoryHolder getHolder();
    InventoryHolder getHolder(boolean useSnapshot);
    List<HumanEntity> getViewers();
    InventoryType getType();
    /** The title given when it was created (stand-in helper for the host's output). */
    Component title();
}
