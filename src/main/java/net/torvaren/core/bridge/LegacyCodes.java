/*
 * Turns a text colour into legacy section-sign codes. An exact match to one of the sixteen named
 * colours gives a two-character code from its position in ORDER. Any other colour is spelled out
 * as its six hex digits, each preceded by the section sign.
 */
package net.torvaren.core.bridge;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * Section-sign legacy colour codes: a named colour becomes {@code §0}–{@code §f}, any
 * other colour the hex form {@code §x§r§r§g§g§b§b}.
 */
public final class LegacyCodes {

    /**
     * The section sign that starts every legacy code.
     */
    private static final char SECTION = '\u00A7';
    /**
     * The list position is the legacy code digit, so this order must match 0 to f exactly; RED at
     * index 12 maps to 'c'.
     */
    private static final List<NamedTextColor> ORDER = List.of(
            NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA,
            NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
            NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
            NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE);
    /**
     * Indexed by ORDER position to get the code character.
     */
    private static final String DIGITS = "0123456789abcdef";

    /**
     * Static helpers only; the throw stops even reflective instantiation.
     */
    private LegacyCodes() {
        throw new AssertionError();
    }

    /** The legacy code for {@code color}, or empty when null. */
    public static String color(TextColor color) {
        // A null colour yields an empty string, so callers can concatenate without a check.
        if (color == null) {
            return "";
        }
        // A plain TextColor whose value equals a named colour is matched too; namedColor returns
        // null when no named colour has exactly that value.
        NamedTextColor named = color instanceof NamedTextColor exact
                ? exact : NamedTextColor.namedColor(color.value());
        // -1 sends every unnamed colour to the hex branch.
        int index = named == null ? -1 : ORDER.indexOf(named);
        if (index >= 0) {
            return String.valueOf(SECTION) + DIGITS.charAt(index);
        }
        // Hex form starts with the section sign and 'x'.
        StringBuilder code = new StringBuilder().append(SECTION).append('x');
        // %06x keeps leading zeros, so 0x0000ff gives "0000ff" and the code "§x§0§0§0§0§f§f".
        for (char digit : String.format(Locale.ROOT, "%06x", color.value()).toCharArray()) {
            code.append(SECTION).append(digit);
        }
        return code.toString();
    }
}
