/* Stand-in for Bukkit's InventoryType: the kind of an inventory; CRAFTING is a player's own inventory view. */
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, CRAFTING, CREATIVE, ENDER_CHEST, PLAYER }
