/*
 * Helpers for placing a player prefix in front of a name: trimming trailing separators from a
 * rendered prefix, testing whether it shows anything, finding the colour its raw source leaves
 * active, and reading colour settings. trimTrailing flattens the component tree into styled runs
 * with inherited styles resolved, strips from the end, and rebuilds a flat component. lastColor
 * scans the raw string for colour tokens in order and keeps the last colour seen. parse falls back
 * to lastColor for input that is not a legacy code, a hex colour or a colour name.
 */
package net.torvaren.shared.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Colour and separator helpers for player prefixes composed into a line.
 */
public final class PrefixStyle {

    /** Any colour-relevant token: a legacy code, a spec or {@code &#} hex colour, or a MiniMessage tag. */
    private static final Pattern TOKEN =
        Pattern.compile("[&§]x(?:[&§][0-9a-fA-F]){6}|&#[0-9a-fA-F]{6}|[&§][0-9a-fA-Fk-orK-OR]|<[#a-zA-Z][^<>]*>");

    /** The sixteen legacy codes, indexed by their digit (0-9 a-f). */
    private static final String LEGACY_DIGITS = "0123456789abcdef";
    /**
     * Ordered to match LEGACY_DIGITS, so the index of a code digit selects its colour: 'c' sits at
     * index 12, giving RED.
     */
    private static final NamedTextColor[] LEGACY_COLORS = {
        NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA,
        NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
        NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
        NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE };
    /**
     * Matches exactly one legacy colour code such as &8 or §c; style codes like &l do not match.
     */
    private static final Pattern LEGACY_CODE =
        Pattern.compile("^[&§]([0-9a-fA-F])$");
    /**
     * The ampersand is optional, so both #RRGGBB and &#RRGGBB match, with the six digits captured.
     */
    private static final Pattern LEGACY_HEX =
        Pattern.compile("^&?#([0-9a-fA-F]{6})$");

    private PrefixStyle() {
        throw new AssertionError();
    }

    /**
     * Strips a trailing separator/whitespace run from a prefix component,
     * preserving the colour/style of whatever precedes it.
     *
     * <p>Only trailing <em>text</em> is trimmed: the walk stops at an opaque
     * child (translatable, score, keybind) rather than reading through it.
     */
    public static Component trimTrailing(Component component, String separators) {
        // A null prefix becomes an empty component rather than failing.
        if (component == null) {
            return Component.empty();
        }

        List<Segment> segments = new ArrayList<>();
        flatten(component, Style.empty(), segments);

        // end counts the segments that survive; everything from index end onward is dropped.
        int end = segments.size();
        // Pop whitespace/separators off the end...
        scan:
        while (end > 0) {
            Segment last = segments.get(end - 1);
            if (last.opaque() != null) {
                // ...but never read through a dynamic component.
                break;
            }
            String text = last.text();
            int cut = text.length();
            // Walks backwards by code point so surrogate pairs are removed whole; with separators
            // "»", the text "[VIP] » " is cut back to "[VIP]".
            while (cut > 0) {
                int codePoint = text.codePointBefore(cut);
                if (Character.isWhitespace(codePoint) || separators.indexOf(codePoint) >= 0) {
                    cut -= Character.charCount(codePoint);
                } else {
                    break;
                }
            }
            // The first kept character ends the scan, shortening this segment and keeping its
            // style; a segment trimmed to nothing is dropped and the scan moves to the one before
            // it.
            if (cut > 0) {
                segments.set(end - 1, new Segment(text.substring(0, cut), last.style(), null));
                break scan;
            }
            end--;
        }

        TextComponent.Builder builder = Component.text();
        boolean shown = false;
        for (Segment segment : segments.subList(0, end)) {
            if (segment.opaque() != null) {
                builder.append(segment.opaque());
                shown = true;
            } else {
                builder.append(Component.text(segment.text(), segment.style()));
                // shown becomes true once any kept run has non-blank text or any opaque component
                // is kept.
                shown |= !segment.text().isBlank();
            }
        }
        // A prefix with nothing visible left after trimming is returned unchanged.
        return shown ? builder.build() : component;
    }

    /** Flattens text components into styled runs; opaque children stay whole. */
    private static void flatten(Component component, Style parent, List<Segment> out) {
        // IF_ABSENT_ON_TARGET keeps the component's own style properties and fills only the unset
        // ones from the parent, so each segment carries its full effective style.
        Style style = component.style().merge(parent, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        if (component instanceof TextComponent text) {
            // Empty text nodes add no segment, but their style still reaches their children
            // through the recursion below.
            if (!text.content().isEmpty()) {
                out.add(new Segment(text.content(), style, null));
            }
        } else {
            // A non-text component is kept with its children removed and the merged style applied,
            // because those children are flattened as separate segments right after it.
            out.add(new Segment("", style, component.children(List.of()).style(style)));
        }
        for (Component child : component.children()) {
            flatten(child, style, out);
        }
    }

    /**
     * A plain text run when opaque is null; otherwise an opaque component with empty text.
     */
    private record Segment(String text, Style style, Component opaque) {
    }

    /**
     * Whether the prefix contributes anything visible, i.e. its plain text is
     * not blank.
     */
    public static boolean visible(Component prefix) {
        // Compares plain text only, so a prefix made solely of spaces or styling counts as not
        // visible.
        return !PlainTextComponentSerializer.plainText().serialize(prefix).isBlank();
    }

    /**
     * The colour a prefix leaves active when it ends — the one the separator
     * and player name would inherit from a format string.
     *
     * <p>Resolved from the raw source, legacy codes and MiniMessage tags alike.
     * Returns {@link Optional#empty} for an unset or reset colour.
     */
    public static Optional<TextColor> lastColor(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        TextColor last = null;
        Matcher matcher = TOKEN.matcher(raw);
        // Tokens are handled left to right and each colour replaces the previous one, so
        // "&c[Admin] &l" ends on RED: &l matches but changes nothing about colour.
        while (matcher.find()) {
            String token = matcher.group();
            // A two-character token starting with & or § is a single legacy code; digits 0-9 and
            // a-f select a colour, and r clears it.
            if (token.length() == 2 && (token.charAt(0) == '&' || token.charAt(0) == '§')) {
                char code = Character.toLowerCase(token.charAt(1));
                int index = LEGACY_DIGITS.indexOf(code);
                if (index >= 0) {
                    last = LEGACY_COLORS[index];
                } else if (code == 'r') {
                    last = null; // a colour reset; style codes change nothing about colour
                }
            } else if (token.startsWith("&x") || token.startsWith("§x")) {
                // Removing every &, § and x leaves the six hex digits, so "&x&f&f&0&0&0&0" becomes
                // "#ff0000".
                last = TextColor.fromHexString("#" + token.replaceAll("[&§x]", ""));
            } else if (token.startsWith("&#")) {
                // Dropping the leading & leaves "#RRGGBB".
                last = TextColor.fromHexString(token.substring(1));
            } else {
                String name = token.substring(1, token.length() - 1); // strip < >
                // A reset tag clears the colour; otherwise, when tagColor yields nothing, last stays
                // as it was, so <bold> after <red> still ends on red.
                last = name.equalsIgnoreCase("reset") ? null : tagColor(name).orElse(last);
            }
        }
        return Optional.ofNullable(last);
    }

    /** Resolves a single MiniMessage tag to the colour it leaves active, if any. */
    private static Optional<TextColor> tagColor(String tag) {
        // Lower-cased first so tag names compare against NamedTextColor's lowercase names
        // regardless of how they were typed.
        String lower = tag.toLowerCase(Locale.ROOT);
        if (lower.startsWith("#")) {
            return Optional.ofNullable(TextColor.fromHexString(lower));
        }
        if (lower.startsWith("color:") || lower.startsWith("colour:") || lower.startsWith("c:")) {
            // The value after the first colon is a hex colour or a colour name, as in
            // "color:#00ff00" or "c:gold".
            return parseName(lower.substring(lower.indexOf(':') + 1));
        }
        if (lower.startsWith("gradient:")) {
            // <gradient:red:#FF0000> — the end stop is what is left active.
            String[] parts = lower.split(":");
            return parseName(parts[parts.length - 1]);
        }
        // A named colour such as <red>; any other tag (bold, italic, …) yields nothing.
        return Optional.ofNullable(NamedTextColor.NAMES.value(lower));
    }

    /**
     * Accepts a hex colour starting with # or a lowercase colour name; anything else gives empty.
     */
    private static Optional<TextColor> parseName(String value) {
        if (value.startsWith("#")) {
            return Optional.ofNullable(TextColor.fromHexString(value));
        }
        return Optional.ofNullable(NamedTextColor.NAMES.value(value));
    }

    /**
     * Resolves a colour setting to the colour it displays as.
     *
     * <p>Settings accept a name ({@code DARK_AQUA}), a legacy code
     * ({@code &8}), a hex colour ({@code #RRGGBB} or {@code &#RRGGBB}) or the
     * same syntax {@link #lastColor} reads. Unrecognised input is
     * {@link Optional#empty}.
     */
    public static Optional<TextColor> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        // Surrounding whitespace is ignored before any pattern is tried.
        String trimmed = value.trim();
        Matcher code = LEGACY_CODE.matcher(trimmed);
        if (code.matches()) {
            return Optional.of(LEGACY_COLORS[LEGACY_DIGITS.indexOf(code.group(1).toLowerCase(Locale.ROOT))]);
        }

        Matcher hex = LEGACY_HEX.matcher(trimmed);
        if (hex.matches()) {
            return Optional.ofNullable(TextColor.fromHexString("#" + hex.group(1)));
        }

        // Case is ignored and dashes read as underscores, so "DARK_AQUA", "dark-aqua" and
        // "Dark_Aqua" all give DARK_AQUA.
        NamedTextColor named = NamedTextColor.NAMES.value(trimmed.toLowerCase(Locale.ROOT)
            .replace('-', '_'));
        if (named != null) {
            return Optional.of(named);
        }

        // Anything else (tags, gradients) resolves to the colour it leaves active.
        return lastColor(trimmed);
    }

    /**
     * Collapses any colour to the nearest of the sixteen named colours.
     */
    public static NamedTextColor nearest(TextColor color) {
        // Named colours pass through unchanged; any other colour is mapped by
        // NamedTextColor.nearestTo.
        return color instanceof NamedTextColor named ? named : NamedTextColor.nearestTo(color);
    }
}
