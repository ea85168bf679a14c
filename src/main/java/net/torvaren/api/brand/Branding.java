/*
 * Describes a plugin's brand: a display name, two colors and the message prefixes built from them.
 * The constructor checks every part, and the success and error prefixes fall back to the defaults
 * when left blank. gradient and title then build MiniMessage markup from the checked colors.
 */
package net.torvaren.api.brand;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * How a plugin presents itself: display name, the two colors everything gradients with and the
 * strip prefixed to messages.
 *
 * <p>The colors are plain {@code #RRGGBB} hex strings.
 *
 * @param name plugin display name, shown with a gradient
 * @param primaryColor gradient start, {@code #RRGGBB}
 * @param accentColor gradient end, {@code #RRGGBB}
 * @param prefix strip in front of every message
 * @param successPrefix strip in front of every success message
 * @param errorPrefix strip in front of every error message
 */
public record Branding(String name, String primaryColor, String accentColor, String prefix,
                       String successPrefix, String errorPrefix) {

    /**
     * matches() must cover the whole string, so "#22D3EE" passes, while "22D3EE", "#FFF" and
     * "#22D3EE " are rejected.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("#[0-9a-fA-F]{6}");

    /** The prefix used when a plugin brings none of its own, green for success. */
    public static final String DEFAULT_SUCCESS_PREFIX = "%brand_prefix%<color:#86EFAC>";

    /** The prefix used when a plugin brings none of its own, red for errors. */
    public static final String DEFAULT_ERROR_PREFIX = "%brand_prefix%<color:#FCA5A5>";

    /** The neutral default a plugin gets before it brands itself. */
    public static final Branding DEFAULT = new Branding(
            "TORVAREN", "#22D3EE", "#2DD4BF", "%brand% <dark_gray>|</dark_gray> <gray>");

    /** Branding with the default success and error prefixes. */
    public Branding(String name, String primaryColor, String accentColor, String prefix) {
        // Passing the default prefixes here has the same result as passing null or blank ones,
        // since the compact constructor would substitute the same values.
        this(name, primaryColor, accentColor, prefix,
                DEFAULT_SUCCESS_PREFIX, DEFAULT_ERROR_PREFIX);
    }

    /** Validates the fields; blank success or error prefixes fall back to the defaults. */
    public Branding {
        // Null checks come first so the isBlank call below cannot fail on a null name; prefix may
        // be blank, only null is refused.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(prefix, "prefix");
        // The default is used for a missing success or error prefix; it is not an error.
        successPrefix = successPrefix == null || successPrefix.isBlank()
                ? DEFAULT_SUCCESS_PREFIX : successPrefix;
        errorPrefix = errorPrefix == null || errorPrefix.isBlank()
                ? DEFAULT_ERROR_PREFIX : errorPrefix;
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        // The colors are checked last, and requireHex also rejects null, so a null color fails
        // with this message, not a NullPointerException.
        requireHex(primaryColor, "primaryColor");
        requireHex(accentColor, "accentColor");
    }

    /** Wraps {@code text} in the gradient built from the two colors, as a MiniMessage tag. */
    public String gradient(String text) {
        // For DEFAULT, gradient("Hi") gives "<gradient:#22D3EE:#2DD4BF>Hi</gradient>"; text is
        // inserted as given.
        return "<gradient:" + primaryColor + ":" + accentColor + ">" + text + "</gradient>";
    }

    /** The brand title, bold, in the gradient. */
    public String title() {
        // The bold tags sit inside the gradient, so one gradient covers the whole bold name.
        return gradient("<b>" + name + "</b>");
    }

    /**
     * Used for both colors; the message names the field and echoes the rejected value.
     */
    private static void requireHex(String value, String field) {
        if (value == null || !HEX_COLOR.matcher(value).matches()) {
            throw new IllegalArgumentException(field + " must be a #RRGGBB hex color, got " + value);
        }
    }
}
