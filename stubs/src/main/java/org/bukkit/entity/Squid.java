/* Stand-in for Bukkit's Squid: a squid mob (the cosmetics spawn one). */
package org.bukkit.entity;

public interface Squid extends Mob {
}
