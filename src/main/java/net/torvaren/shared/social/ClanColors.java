/*
 * Turns user-entered color spellings into one stored form and maps that form back to Adventure
 * colors. normalize tries, in order: reset words, the legacy "&#rrggbb" prefix, "#rrggbb", bare
 * hex, two-character "&x" codes, and finally named colors after alias replacement. The result is
 * "" for no color, "#" plus six lowercase hex digits, or a NamedTextColor name. color() accepts
 * exactly these stored forms, and suggestions() offers the names for command completion.
 */
package net.torvaren.shared.social;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * Standardisierung der Clan-Farben. Eine Farbe wird gespeichert als benannte Farbe wie
 * {@code "gold"} oder als {@code "#rrggbb"}-Wert; die leere Zeichenkette bedeutet keine Farbe.
 */
public final class ClanColors {

    /** Keine Farbe gesetzt. */
    public static final String DEFAULT = "";

    /**
     * Matches lowercase only, which is enough because normalize lowercases its input first.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{6}");
    /**
     * Any of these words clears the color, as does empty input.
     */
    private static final List<String> RESET = List.of("reset", "default", "none", "standard", "normal", "zurueck", "zurück");
    /**
     * A character's position in this string is the index given to named, so 'c' is 12.
     */
    private static final String CODES = "0123456789abcdef";
    /**
     * Looked up after '-' and ' ' become '_', so "dark-grey" and "dark grey" both reach dark_gray.
     * Each target must be a NamedTextColor name.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("grey", "gray"), Map.entry("dark_grey", "dark_gray"),
            Map.entry("pink", "light_purple"), Map.entry("purple", "dark_purple"), Map.entry("magenta", "light_purple"),
            Map.entry("orange", "gold"), Map.entry("cyan", "dark_aqua"), Map.entry("turquoise", "aqua"),
            Map.entry("light_blue", "aqua"), Map.entry("lime", "green"),
            Map.entry("rot", "red"), Map.entry("dunkelrot", "dark_red"), Map.entry("blau", "blue"),
            Map.entry("dunkelblau", "dark_blue"), Map.entry("gruen", "green"), Map.entry("grün", "green"),
            Map.entry("dunkelgruen", "dark_green"), Map.entry("dunkelgrün", "dark_green"), Map.entry("gelb", "yellow"),
            Map.entry("schwarz", "black"), Map.entry("weiss", "white"), Map.entry("weiß", "white"),
            Map.entry("grau", "gray"), Map.entry("dunkelgrau", "dark_gray"), Map.entry("lila", "light_purple"),
            Map.entry("violett", "dark_purple"), Map.entry("tuerkis", "aqua"), Map.entry("türkis", "aqua"));

    private ClanColors() {
        throw new AssertionError();
    }

    /**
     * Normalisiert eine Schreibweise zum Speicherwert (Kleinbuchstaben); {@code Optional.empty}
     * kennzeichnet ein unbekanntes Format.
     */
    public static Optional<String> normalize(final String input) {
        if (input == null) {
            return Optional.empty();
        }
        // For example, " <Gold> " becomes "<gold>" here and "gold" after the bracket step.
        String value = input.strip().toLowerCase(Locale.ROOT);
        // The length check leaves "<>" as it is, so it later fails every format and gives empty.
        if (value.startsWith("<") && value.endsWith(">") && value.length() > 2) {
            value = value.substring(1, value.length() - 1).strip();
        }
        if (value.isEmpty() || RESET.contains(value)) {
            return Optional.of(DEFAULT);
        }
        // "&#FF8800" lowercases to "&#ff8800". Dropping the first character gives "#ff8800", which
        // the next branch accepts. "§#ff8800" works the same way.
        if ((value.startsWith("&#") || value.startsWith("§#")) && value.length() == 8) {
            value = value.substring(1); // Legacy "&#rrggbb"
        }
        if (value.startsWith("#")) {
            final String hex = value.substring(1);
            // Shorthand such as "#abc" fails the six-digit pattern and gives empty rather than
            // falling through.
            return HEX.matcher(hex).matches() ? Optional.of("#" + hex) : Optional.empty();
        }
        // Bare hex digits such as "ff8800" are stored with a leading '#'.
        if (HEX.matcher(value).matches()) {
            return Optional.of("#" + value);
        }
        // For example, "&c" finds 'c' at index 12 and yields "red", while "&k" is not in CODES and
        // yields empty.
        if (value.length() == 2 && (value.charAt(0) == '&' || value.charAt(0) == '§')) {
            final int index = CODES.indexOf(value.charAt(1));
            if (index < 0) {
                return Optional.empty();
            }
            return Optional.of(named(index));
        }
        String name = value.replace('-', '_').replace(' ', '_');
        name = ALIASES.getOrDefault(name, name);
        // Only names known to NamedTextColor are kept; anything else is reported as an unknown
        // format.
        if (NamedTextColor.NAMES.value(name) == null) {
            return Optional.empty();
        }
        return Optional.of(name);
    }

    /**
     * Uebersetzt einen normalisierten Wert in eine Adventure-{@link TextColor};
     * {@code Optional.empty} im Standardfall.
     */
    public static Optional<TextColor> color(final String normalized) {
        // Empty input is the no-color state, so empty here means "use the default color".
        if (normalized == null || normalized.isEmpty()) {
            return Optional.empty();
        }
        if (normalized.startsWith("#")) {
            // ofNullable covers a null from TextColor.fromHexString when the string is not valid
            // hex.
            return Optional.ofNullable(TextColor.fromHexString(normalized));
        }
        return Optional.ofNullable(NamedTextColor.NAMES.value(normalized));
    }

    /** Alle benannten Farben plus {@code reset}, fuer die Befehlsergaenzung. */
    public static List<String> suggestions() {
        // Names are sorted alphabetically and "reset" is added last; List.copyOf returns an
        // unmodifiable list.
        final List<String> names = new ArrayList<>(NamedTextColor.NAMES.keys());
        names.sort(String::compareTo);
        names.add("reset");
        return List.copyOf(names);
    }

    private static String named(final int index) {
        // The index follows the order of CODES, and every index from 0 to 15 is covered. Only
        // index 15 ('f') reaches default.
        return switch (index) {
            case 0 -> "black";
            case 1 -> "dark_blue";
            case 2 -> "dark_green";
            case 3 -> "dark_aqua";
            case 4 -> "dark_red";
            case 5 -> "dark_purple";
            case 6 -> "gold";
            case 7 -> "gray";
            case 8 -> "dark_gray";
            case 9 -> "blue";
            case 10 -> "green";
            case 11 -> "aqua";
            case 12 -> "red";
            case 13 -> "light_purple";
            case 14 -> "yellow";
            default -> "white";
        };
    }
}
