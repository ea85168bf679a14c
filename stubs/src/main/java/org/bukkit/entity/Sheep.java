/* Stand-in for Bukkit's Sheep: a sheep with a wool colour (the cosmetics spawn them). */
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Sheep extends Mob {
    void setColor(DyeColor color);
    void setBaby();
}
