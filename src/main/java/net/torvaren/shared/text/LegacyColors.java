/*
 * Rewrites legacy colour and format codes into MiniMessage tags before parsing: &/§ followed by
 * 0-9 or a-f gives the named colour tag, k-o and r give the decoration and reset tags, and the hex
 * forms &#RRGGBB and &x&R&R&G&G&B&B (also with §) give <#rrggbb>. Codes are matched ignoring case.
 * MiniMessage tags are copied as they are, and so are %tokens% and any & that starts no code.
 */
package net.torvaren.shared.text;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Legacy colour codes to MiniMessage. */
public final class LegacyColors {

    /** A MiniMessage tag (kept), a spec or &# hex colour, or a single legacy code. */
    private static final Pattern TOKEN =
        Pattern.compile("<[^<>]*>|[&§][xX]((?:[&§][0-9a-fA-F]){6})|&#([0-9a-fA-F]{6})|[&§]([0-9a-fA-Fk-orK-OR])");

    /** Tag names for codes 0-9, a-f, then k-o, indexed by the code's position in CODES. */
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
        "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    private LegacyColors() {
        throw new AssertionError();
    }

    /** The text with every legacy code replaced by its MiniMessage tag. */
    public static String toMiniMessage(String text) {
        if (text.indexOf('&') < 0 && text.indexOf('§') < 0) {
            return text;
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            String tag;
            if (matcher.group(1) != null) {
                // "&x&f&f&0&0&0&0" keeps every second character: ff0000.
                tag = "<#" + matcher.group(1).replaceAll("[&§]", "").toLowerCase(Locale.ROOT) + ">";
            } else if (matcher.group(2) != null) {
                tag = "<#" + matcher.group(2).toLowerCase(Locale.ROOT) + ">";
            } else if (matcher.group(3) != null) {
                tag = "<" + TAGS[CODES.indexOf(matcher.group(3).toLowerCase(Locale.ROOT))] + ">";
            } else {
                tag = matcher.group();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
