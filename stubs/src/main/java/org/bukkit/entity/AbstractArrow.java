/* Stand-in for Bukkit's AbstractArrow: an arrow or trident, which may be stuck in a block. */
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    boolean isInBlock();
}
