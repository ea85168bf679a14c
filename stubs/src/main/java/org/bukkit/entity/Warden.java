/* Stand-in for Bukkit's Warden: a mob keeping anger per entity. */
package org.bukkit.entity;

public interface Warden extends Mob {
    void clearAnger(Entity entity);
}
