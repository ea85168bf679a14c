/* Stand-in for Bukkit's PotionEffectTypeCategory. */
package org.bukkit.potion;

public enum PotionEffectTypeCategory { BENEFICIAL, HARMFUL, NEUTRAL }
