/* Stand-in for Bukkit's Firework: a firework rocket entity. */
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    FireworkMeta getFireworkMeta();
    void setFireworkMeta(FireworkMeta meta);
    void setTicksToDetonate(int ticks);
    void detonate();
}
