/* Stand-in for Bukkit's PotionEffect: a type with duration (ticks) and amplifier. */
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type) {
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
