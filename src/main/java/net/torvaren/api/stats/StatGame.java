/*
 * Describes one game section of the stats GUI as an immutable value. The constructor normalises
 * the id first and derives a missing name from it. It then checks icon and colour against ICON and
 * COLOR, and scopes, dedups and caps the featured keys under that id. Every with-method passes its
 * raw input back through the constructor. The same normalisation and checks therefore run again on
 * each change, and a failing check throws IllegalArgumentException.
 */
package net.torvaren.api.stats;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.torvaren.api.admin.NoticeText;

/// What the stats GUI shows of one game, a section with a display name and an
/// icon.
///
/// A game without a name gets one derived from its id.
///
/// @param id       the game, see [StatKeys#validGame(String)]
/// @param name     its display name
/// @param icon     a material name such as `RED_BED`, uppercase, empty when none is set
/// @param color    the section's accent, `#f87171` or a named colour word such as
/// `gold`, lowercase, empty when none is set
/// @param order    the section's position, lower comes first
/// @param featured full stat keys of the hand-picked entries of the section,
/// in the given order
public record StatGame(String id, NoticeText name, String icon, String color, int order, List<String> featured) {

    /// The position of games that get none.
    public static final int DEFAULT_ORDER = 100;

    /// A material name, uppercase ASCII like an enum constant, `RED_BED`.
    public static final Pattern ICON = Pattern.compile("[A-Z0-9_]{1,64}");

    /// A hex colour `#f87171` or the word of a named one `gold`, both lowercase.
    public static final Pattern COLOR = Pattern.compile("#[0-9a-f]{6}|[a-z_]{3,20}");

    /// The most stats a game may feature.
    public static final int MAX_FEATURED = 16;

    public StatGame {
        // This must run first, because the name fallback and the featured scoping below both read
        // the normalised id.
        id = StatKeys.gameId(id);
        // For example, "sky-rush" without a name reads "Sky rush".
        name = name == null ? NoticeText.of(StatKeys.gameName(id)) : name;
        icon = icon(icon);
        color = color(color);
        featured = featured(id, featured);
    }

    /// A definition without name, icon, colour and featured, at the default
    /// position.
    public static StatGame of(String id) {
        return new StatGame(id, null, "", "", DEFAULT_ORDER, List.of());
    }

    /// A definition with a fixed game name, without icon and featured.
    public static StatGame of(String id, String name) {
        // Goes through withName(String), so a blank name keeps the id-derived one.
        return of(id).withName(name);
    }

    /// The definition with another name, everything else unchanged.
    public StatGame withName(NoticeText name) {
        return new StatGame(id, name, icon, color, order, featured);
    }

    /// The definition with another name, a blank one falls back to the
    /// id-derived name.
    public StatGame withName(String name) {
        // Null and blank both map to null, which the constructor replaces with the id-derived
        // name.
        return withName(name == null || name.isBlank() ? null : NoticeText.of(name));
    }

    /// The definition with another name for one language.
    public StatGame withName(String language, String name) {
        // Builds on the current name, which the constructor always sets, so this.name is never
        // null here.
        return withName(this.name.and(language, name));
    }

    /// The definition with another icon, a material name such as `RED_BED`,
    /// `minecraft:` prefix and case accepted, empty stands for none.
    public StatGame withIcon(String icon) {
        return new StatGame(id, name, icon, color, order, featured);
    }

    /// The definition with another colour, a hex colour `#F87171` or a word of
    /// a named colour such as `gold`, case accepted, empty stands for none.
    public StatGame withColor(String color) {
        return new StatGame(id, name, icon, color, order, featured);
    }

    /// The definition with another position, see [#DEFAULT_ORDER].
    public StatGame withOrder(int order) {
        // The order is stored unchecked, negative values included.
        return new StatGame(id, name, icon, color, order, featured);
    }

    /// The definition with its featured stats in the wanted order, keys
    /// without this game's prefix get it.
    public StatGame withFeatured(String... featured) {
        return withFeatured(List.of(featured));
    }

    /// [#withFeatured(String...)] over a list.
    public StatGame withFeatured(List<String> featured) {
        return new StatGame(id, name, icon, color, order, featured);
    }

    /// Whether a material icon is set.
    public boolean hasIcon() {
        return !icon.isEmpty();
    }

    /// Whether a colour is set.
    public boolean hasColor() {
        return !color.isEmpty();
    }

    /// The position of a featured stat, [Integer#MAX_VALUE] for stats that are
    /// not featured.
    public int featuredIndex(String key) {
        // Non-featured and malformed keys both map to Integer.MAX_VALUE. Sorting by this index
        // therefore puts featured stats first, in their given order, and the rest after them.
        int index = StatKeys.valid(key) ? featured.indexOf(StatKeys.key(key)) : -1;
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    private static String icon(String icon) {
        if (icon == null || icon.isBlank()) {
            return "";
        }
        String normalized = icon.strip();
        // The prefix is matched ignoring case, so "Minecraft:red_bed" becomes "RED_BED".
        if (normalized.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        normalized = normalized.toUpperCase(Locale.ROOT);
        // The check runs after uppercasing, so lowercase input passes, but a dash or a space
        // throws.
        if (!ICON.matcher(normalized).matches()) {
            throw new IllegalArgumentException("'" + icon + "' is no material name such as RED_BED");
        }
        return normalized;
    }

    private static String color(String color) {
        if (color == null || color.isBlank()) {
            return "";
        }
        // Input is lowercased before matching, so "#F87171" is stored as "#f87171" and "Gold" as
        // "gold". "#fff" matches neither alternative and throws.
        String normalized = color.strip().toLowerCase(Locale.ROOT);
        if (!COLOR.matcher(normalized).matches()) {
            throw new IllegalArgumentException("'" + color + "' is no colour such as #F87171 or gold");
        }
        return normalized;
    }

    private static List<String> featured(String id, List<String> featured) {
        if (featured == null || featured.isEmpty()) {
            return List.of();
        }
        // A LinkedHashSet drops repeats while keeping the first-seen order, so "wins" and
        // "bruch.wins" in game bruch count once.
        Set<String> keys = new LinkedHashSet<>();
        for (String key : featured) {
            if (key != null && !key.isBlank()) {
                // inGame adds the game prefix where it is missing. It throws on a malformed key,
                // or on one whose full form exceeds the key length limit.
                keys.add(StatKeys.inGame(id, key));
            }
        }
        // The limit counts distinct keys after scoping and after skipping blanks, so twenty
        // entries with five repeats still pass.
        if (keys.size() > MAX_FEATURED) {
            throw new IllegalArgumentException("a game features at most " + MAX_FEATURED + " stats");
        }
        return List.copyOf(new ArrayList<>(keys));
    }

}
