/* Stand-in for Bukkit's EntityType: entity kinds (a subset), keyed by their game name. */
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER, ITEM, ARROW, SPECTRAL_ARROW, TRIDENT, SNOWBALL, EGG, ENDER_PEARL, FISHING_BOBBER, FIREWORK_ROCKET, LIGHTNING_BOLT,
    BLOCK_DISPLAY, ARMOR_STAND, SQUID, SHEEP, ZOMBIE, SKELETON, CREEPER, WARDEN, COW, PIG;

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
