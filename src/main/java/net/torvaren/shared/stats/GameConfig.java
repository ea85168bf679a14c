/*
 * Holds optional per-game display overrides and merges them onto a StatGame. The constructor
 * normalizes the id and runs every override once through the same private apply used later, so bad
 * values fail at construction. It then keeps the StatGame-normalized forms of icon, color and
 * featured. The public apply layers the stored overrides over a given base, or over the default
 * StatGame of this id.
 */
package net.torvaren.shared.stats;

import java.util.List;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.stats.StatGame;
import net.torvaren.api.stats.StatKeys;

/**
 * Per-game display overrides. {@code null} means the base config of the
 * same id stays in effect.
 *
 * @param id       stat game id.
 * @param name     overridden display name, or {@code null}.
 * @param icon     overridden icon, or {@code null}.
 * @param color    overridden color, or {@code null}.
 * @param order    overridden sort order, or {@code null}.
 * @param featured overridden featured stat keys, or {@code null}.
 */
public record GameConfig(String id, NoticeText name, String icon, String color,
                         Integer order, List<String> featured) {

    /**
     * Builds the override set and canonicalizes the id, icon, color and
     * featured list the way {@link StatGame} does.
     */
    public GameConfig {
        // Normalized first so that StatGame.of below and every later apply(null) see the same id.
        id = StatKeys.gameId(id);
        // Copied so later changes to the caller's list cannot alter this record; null stays null
        // to mean no override.
        featured = featured == null ? null : List.copyOf(featured);
        // Apply once here so invalid values fail at construction.
        StatGame checked = apply(
                StatGame.of(id), name, icon, color, order, featured);
        // Only overridden fields take the form StatGame produced; name and order are kept exactly
        // as passed.
        icon = icon == null ? null : checked.icon();
        color = color == null ? null : checked.color();
        featured = featured == null ? null : checked.featured();
    }

    /**
     * Config that only names a game; every other field stays at its base
     * value.
     *
     * @param id   the game id.
     * @param name the display name to set.
     * @return name-only config.
     */
    public static GameConfig named(String id, NoticeText name) {
        return new GameConfig(id, name, null, null, null, null);
    }

    /**
     * Applies these overrides on top of a base config: every non-null
     * field wins over the same field of the base.
     *
     * @param base the base config, or {@code null} for the default of this id.
     * @return the merged config.
     */
    public StatGame apply(StatGame base) {
        // A null base starts from StatGame.of(id), so apply(null) on a name-only config gives the
        // default game with just the name replaced.
        return apply(base == null ? StatGame.of(id) : base, name, icon, color, order, featured);
    }

    private static StatGame apply(StatGame base, NoticeText name, String icon,
                                  String color, Integer order, List<String> featured) {
        // Each with-call builds on the previous result; a null argument leaves the base value
        // untouched.
        StatGame result = base;
        if (name != null) {
            result = result.withName(name);
        }
        if (icon != null) {
            result = result.withIcon(icon);
        }
        if (color != null) {
            result = result.withColor(color);
        }
        if (order != null) {
            result = result.withOrder(order);
        }
        if (featured != null) {
            result = result.withFeatured(featured);
        }
        return result;
    }
}
