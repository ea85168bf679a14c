/*
 * Turns a raw long into display text in one of five styles, and resolves a style from an id, a
 * synonym or the last segment of a key. format dispatches per constant. The two clock styles share
 * a recursive helper that handles the sign first, and DECIMAL scales by a hundred.
 */
package net.torvaren.api.stats;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;

/// How a stat's raw value is turned into display text, picked in the
/// [StatDefinition], never changing the number itself.
public enum StatFormat {

    /// A plain number with thousands separators, `12,345`.
    NUMBER("number"),

    /// The raw number without separators, `12345`.
    PLAIN("plain"),

    /// The value taken as seconds, `h:mm:ss`, `m:ss` under an hour.
    DURATION("duration"),

    /// The value taken as milliseconds, `h:mm:ss.mmm`, `m:ss.mmm` under an
    /// hour.
    MILLIS("millis"),

    /// The value divided by a hundred, shown with two decimals, `12.34`.
    DECIMAL("decimal");

    private final String id;

    StatFormat(String id) {
        this.id = id;
    }

    /// The id of the format.
    public String id() {
        return id;
    }

    /// Turns a value into display text, the number itself stays untouched.
    ///
    /// @param value  the raw value
    /// @param locale the locale of the separators, `null` takes [Locale#ROOT]
    public String format(long value, Locale locale) {
        // The locale only affects NUMBER and DECIMAL, while PLAIN and the clock styles ignore it.
        Locale target = locale == null ? Locale.ROOT : locale;
        return switch (this) {
            case NUMBER -> NumberFormat.getIntegerInstance(target).format(value);
            case PLAIN -> Long.toString(value);
            case DURATION -> clock(value, false);
            case MILLIS -> clock(value, true);
            case DECIMAL -> decimal(value, target);
        };
    }

    /// The format of one id, case-insensitive, `null` and unknown ids empty.
    ///
    /// Synonyms come along: `time` and `seconds` mean [#DURATION],
    /// `milliseconds` and `ms` mean [#MILLIS].
    public static Optional<StatFormat> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Surrounding blanks and case are dropped before matching, so " Duration " finds DURATION.
        String normalized = id.strip().toLowerCase(Locale.ROOT);
        // The constants' own ids are checked before the synonym table, which only covers names
        // that no constant uses.
        for (StatFormat format : values()) {
            if (format.id.equals(normalized)) {
                return Optional.of(format);
            }
        }
        return switch (normalized) {
            case "time", "seconds" -> Optional.of(DURATION);
            case "milliseconds", "ms" -> Optional.of(MILLIS);
            default -> Optional.empty();
        };
    }

    /// The format a stat most likely wants, guessed from the last segment of
    /// its key, [#NUMBER] when the name says nothing.
    public static StatFormat guess(String key) {
        // A malformed key falls back to NUMBER instead of throwing as StatKeys.key would.
        if (!StatKeys.valid(key)) {
            return NUMBER;
        }
        String normalized = StatKeys.key(key);
        // Takes the text after the last dot, or the whole key when there is no dot, since
        // lastIndexOf then answers -1. For example, "bruch.best-lap-ms" yields "best-lap-ms" and
        // hence MILLIS.
        String last = normalized.substring(normalized.lastIndexOf('.') + 1);
        if (last.equals("millis") || last.endsWith("-millis") || last.endsWith("-ms")) {
            return MILLIS;
        }
        if (last.equals("seconds") || last.endsWith("-seconds") || last.endsWith("-secs")) {
            return DURATION;
        }
        return NUMBER;
    }

    private static String clock(long value, boolean millis) {
        if (value < 0) {
            // Formats the magnitude and prefixes a minus, so -90 seconds reads "-1:30".
            // Long.MIN_VALUE has no positive counterpart and is shown as Long.MAX_VALUE.
            return "-" + clock(value == Long.MIN_VALUE ? Long.MAX_VALUE : -value, millis);
        }
        long seconds = millis ? value / 1000 : value;
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, or "1:02:05". 65432 millis gives 65
        // seconds, or "1:05.432".
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        // Hours are not padded, and minutes are padded only once hours show, so 65 seconds reads
        // "1:05".
        String text = hours > 0
                ? hours + ":" + two(minutes) + ":" + two(rest)
                : minutes + ":" + two(rest);
        if (millis) {
            text += "." + String.format(Locale.ROOT, "%03d", value % 1000);
        }
        return text;
    }

    private static String two(long value) {
        return value < 10 ? "0" + value : Long.toString(value);
    }

    private static String decimal(long value, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        // Divides by a hundred as a double, so 1234 reads "12.34". With the fraction digits fixed
        // at two, 500 is padded to "5.00".
        return format.format(value / 100.0D);
    }

}
