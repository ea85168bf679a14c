/* Stand-in for Bukkit's Mob: a living entity with a target, memories and look control. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.memory.MemoryKey;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    <T> T getMemory(MemoryKey<T> key);
    <T> void setMemory(MemoryKey<T> key, T value);
    void lookAt(Location location);
    void setAware(boolean aware);
}
