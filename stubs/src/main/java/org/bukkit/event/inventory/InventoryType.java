/* Stand-in for Bukkit's InventoryType: the kind of an inventory; CRAFTING is a player's own inventory view. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), DISPENSER(9), DROPPER(9), FURNACE(3), WORKBENCH(10), CRAFTING(5), ENCHANTING(2), BREWING(5), PLAYER(41),
    CREATIVE(9), MERCHANT(3), ENDER_CHEST(27), ANVIL(3), HOPPER(5), BARREL(27), SHULKER_BOX(27);

    private final int defaultSize;

    InventoryType(int size) { this.defaultSize = size; }

    public int getDefaultSize() { return defaultSize; }
}
