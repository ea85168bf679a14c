/*
 * Describes a hat look as an item key and an optional head texture. The constructor normalizes the
 * key and requires at least one of the two parts. A texture alone is worn as a player head.
 */
package net.torvaren.api.cosmetics;

import java.util.Locale;

/**
 * What a hat cosmetic wears: an item for the head slot or a head with a texture,
 * {@link #head()} tells which.
 *
 * @param material item key, {@code minecraft:} is optional; {@code player_head} when empty
 * @param texture head texture, or {@code ""}
 */
public record CosmeticHat(String material, String texture) implements CosmeticLook {

    /** The material of a hat worn as a textured head. */
    public static final String PLAYER_HEAD = "player_head";

    public CosmeticHat {
        material = material == null ? "" : material.strip().toLowerCase(Locale.ROOT);
        // Lower-casing happens first, so "MINECRAFT:Diamond_Helmet" becomes "diamond_helmet".
        if (material.startsWith("minecraft:")) {
            material = material.substring("minecraft:".length());
        }
        texture = texture == null ? "" : texture.strip();
        // This runs before the player_head default, so both parts empty is rejected instead of
        // becoming a bare head.
        if (material.isEmpty() && texture.isEmpty()) {
            throw new IllegalArgumentException("a hat needs an item or a head texture");
        }
        // A texture without a material is worn as a player head.
        if (material.isEmpty()) {
            material = PLAYER_HEAD;
        }
    }

    /** A hat worn as an item. */
    public static CosmeticHat item(String material) {
        return new CosmeticHat(material, "");
    }

    /** A hat worn as a head with a texture. */
    public static CosmeticHat head(String texture) {
        // The material is fixed to player_head, but a blank texture throws here.
        return new CosmeticHat(PLAYER_HEAD, texture);
    }

    /** True when the hat has a texture. */
    public boolean head() {
        // Decided by the texture alone: item("player_head") has no texture, so it reports false.
        return !texture.isEmpty();
    }
}
