/* Stand-in for Bukkit's ArmorStand: a living entity that is no mob. */
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
