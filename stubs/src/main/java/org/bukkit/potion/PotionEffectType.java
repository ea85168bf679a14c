/* Stand-in for Bukkit's PotionEffectType: potion effect kinds (a subset) with their category. */
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    /**
     * Only nine of the game's effect types exist here, and there is no registry lookup by key as
     * Bukkit has.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("speed", PotionEffectTypeCategory.BENEFICIAL);
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness", PotionEffectTypeCategory.HARMFUL);
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration", PotionEffectTypeCategory.BENEFICIAL);
    public static final PotionEffectType POISON = new PotionEffectType("poison", PotionEffectTypeCategory.HARMFUL);
    public static final PotionEffectType WITHER = new PotionEffectType("wither", PotionEffectTypeCategory.HARMFUL);
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness", PotionEffectTypeCategory.HARMFUL);
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility", PotionEffectTypeCategory.BENEFICIAL);
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision", PotionEffectTypeCategory.BENEFICIAL);
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing", PotionEffectTypeCategory.NEUTRAL);
    private final NamespacedKey key;
    private final PotionEffectTypeCategory category;

    private PotionEffectType(String key, PotionEffectTypeCategory category) {
        this.key = NamespacedKey.minecraft(key);
        this.category = category;
    }

    @Override public NamespacedKey getKey() { return key; }
    public PotionEffectTypeCategory getCategory() { return category; }

    @Override
    public String toString() { return key.toString(); }
}
