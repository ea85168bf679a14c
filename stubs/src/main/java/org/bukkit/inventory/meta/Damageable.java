/* Stand-in for Bukkit's Damageable meta: an item that wears down (tools, armor). */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
}
