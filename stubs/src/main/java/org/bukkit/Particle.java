/* Stand-in for Bukkit's Particle: particle types (a subset of the game's) with the data type each takes. */
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle implements Keyed {
    FLAME(Void.class),
    HEART(Void.class),
    NOTE(Void.class),
    DUST(DustOptions.class),
    DUST_COLOR_TRANSITION(DustTransition.class),
    BLOCK(BlockData.class),
    ITEM(ItemStack.class),
    SOUL_FIRE_FLAME(Void.class),
    CHERRY_LEAVES(Void.class),
    SMALL_FLAME(Void.class),
    SNOWFLAKE(Void.class),
    END_ROD(Void.class),
    CRIT(Void.class),
    DRAGON_BREATH(Void.class),
    ELECTRIC_SPARK(Void.class),
    ENCHANT(Void.class),
    EXPLOSION(Void.class),
    FALLING_WATER(Void.class),
    FIREWORK(Void.class),
    HAPPY_VILLAGER(Void.class),
    LARGE_SMOKE(Void.class),
    PORTAL(Void.class),
    SOUL(Void.class),
    SQUID_INK(Void.class),
    TOTEM_OF_UNDYING(Void.class),
    CLOUD(Void.class),
    SMOKE(Void.class),
    POOF(Void.class),
    WITCH(Void.class),
    ENTITY_EFFECT(Color.class),
    ANGRY_VILLAGER(Void.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * Accepts a null colour; Bukkit's DustOptions rejects one with IllegalArgumentException.
         */
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

    }

    /** A dust particle fading from one colour to another. */
    public static class DustTransition extends DustOptions {
        private final Color toColor;

        /**
         * Also accepts a null target colour, which Bukkit's DustTransition rejects.
         */
        public DustTransition(Color fromColor, Color toColor, float size) { super(fromColor, size); this.toColor = toColor; }

    }
}
