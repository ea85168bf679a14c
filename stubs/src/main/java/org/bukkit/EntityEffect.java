/* Stand-in for Bukkit's EntityEffect: client-side entity animations (a subset). */
package org.bukkit;

public enum EntityEffect { HURT, DEATH, TOTEM_RESURRECT, SHEEP_EAT, FIREWORK_EXPLODE, LOVE_HEARTS, VILLAGER_HAPPY }
