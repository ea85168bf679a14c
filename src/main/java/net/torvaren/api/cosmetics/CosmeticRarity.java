/*
 * Describes a rarity tier. The constructor normalizes and checks the id, derives a name when none
 * is given and keeps only the RGB bits of the color.
 */
package net.torvaren.api.cosmetics;

import java.util.Locale;
import java.util.regex.Pattern;

import net.torvaren.api.admin.NoticeText;

/**
 * A named rarity tier of the cosmetics catalog.
 *
 * @param id lowercase key that cosmetics point their {@link Cosmetic#rarity()} at
 * @param name display text, humanized from the id when none is given
 * @param color RGB tint, anything above the low 24 bits is dropped
 * @param order listing position
 */
public record CosmeticRarity(String id, NoticeText name, int color, int order) {

    /**
     * Unlike cosmetic ids, this allows underscores and only up to 32 characters, and must start
     * with a letter or digit.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");

    /** The rarity a cosmetic gets when none is given. */
    public static final String COMMON = "common";

    public CosmeticRarity {
        // Null becomes "", which the pattern then rejects, so a missing id throws.
        id = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("'" + id + "' is no rarity id, use " + ID.pattern());
        }
        // A null name is derived from the id, so "very_rare" becomes "Very rare".
        name = name == null ? NoticeText.of(Cosmetic.humanize(id)) : name;
        // Alpha or other high bits are dropped, so 0xFF123456 is stored as 0x123456.
        color &= 0xFFFFFF;
    }

    /** A rarity tier with a plain name. */
    public static CosmeticRarity of(String id, String name, int color, int order) {
        return new CosmeticRarity(id, NoticeText.of(name), color, order);
    }
}
