/* Stand-in for Bukkit's ProjectileSource: who shot a projectile (a living entity). */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
