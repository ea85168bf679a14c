/*
 * Turns free-form typed input into a long in a format's stored unit. parse strips codes, tags and
 * digit-group gaps, then tries three forms in order. These are a clock form, a unit form (time
 * formats only) and finally a plain number whose separators are resolved by decimalSeparator and
 * value. The number path scales by any k/m/b suffix, and by 100 for DECIMAL, then applies the sign
 * and rounds half up. Every path reports overflow or malformed digits as an empty result rather
 * than an exception.
 */
package net.torvaren.shared.stats;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torvaren.api.stats.StatFormat;

/**
 * Parses numbers a human typed into a signed long.
 *
 * <p>Color codes and tags are stripped and gaps between digit groups
 * removed. Numbers may carry a {@code k/m/b} scale suffix; the decimal
 * separator is either chosen explicitly or inferred: with both
 * separators present the last one decides if it occurs once, a single
 * separator followed by exactly three digits is grouping unless the
 * format is {@link StatFormat#DECIMAL}, and anything else ambiguous
 * is treated as grouping.
 *
 * <p>{@code DURATION} and {@code MILLIS} additionally accept clock
 * forms ({@code 1:30:00}, {@code 1:23.456}) and unit forms
 * ({@code 45m}, {@code 1h30min}, {@code 2d}) anywhere in the text.
 */
public final class StatNumbers {

    /** Which separator a digit string uses as decimal point. */
    public enum Decimal {
        /** Infer from the rules described in the class doc. */
        AUTO("auto"),
        /** A dot is the decimal point. */
        DOT("."),
        /** A comma is the decimal point. */
        COMMA(",");

        private final String id;

        Decimal(String id) {
            this.id = id;
        }

        /**
         * The id of this setting.
         *
         * @return one of {@code auto}, {@code .} or {@code ,}.
         */
        public String id() {
            return this.id;
        }

        /** Accepts ids plus a few synonyms; an empty id means {@code AUTO}. */
        public static Optional<Decimal> byId(String id) {
            // A null id is not a setting; an empty or blank id strips to the empty string and
            // means AUTO.
            if (id == null) {
                return Optional.empty();
            }
            return switch (id.strip().toLowerCase(Locale.ROOT)) {
                case "auto", "" -> Optional.of(AUTO);
                case ".", "dot", "point" -> Optional.of(DOT);
                case ",", "comma" -> Optional.of(COMMA);
                default -> Optional.empty();
            };
        }
    }

    /**
     * Matches colour codes in § or & form, including their six-digit hex variants, and anything in
     * angle brackets; every match is removed.
     */
    private static final Pattern CODES = Pattern.compile(
            "(?i)[§&]x(?:[§&][0-9a-f]){6}|&#[0-9a-f]{6}|[§&][0-9a-fk-or]|<[^<>]*>");
    /**
     * Removes spaces, no-break spaces, apostrophes and underscores only when digits sit on both
     * sides, so 1 000 000 becomes 1000000 while a space before a unit letter stays.
     */
    private static final Pattern GAPS = Pattern.compile("(?<=\\d)[\\s\u00A0\u202F'’_]+(?=\\d)");
    /**
     * Groups: sign, first field, second field, optional third field, and an optional fraction of
     * up to three digits after a dot or comma.
     */
    private static final Pattern CLOCK = Pattern.compile(
            "([-+]?)(\\d+):(\\d{1,2})(?::(\\d{1,2}))?(?:[.,](\\d{1,3}))?");
    /**
     * Every part is optional, so the pattern also matches empty text; units skips those empty
     * matches.
     */
    private static final Pattern UNITS = Pattern.compile(
            "(?i)(?:(\\d+(?:[.,]\\d+)?)\\s*d(?:ays?)?)?"
                    + "\\s*(?:(\\d+(?:[.,]\\d+)?)\\s*h(?:ours?)?)?"
                    + "\\s*(?:(\\d+(?:[.,]\\d+)?)\\s*m(?:in(?:utes?)?)?)?"
                    + "\\s*(?:(\\d+(?:[.,]\\d+)?)\\s*s(?:ec(?:onds?)?)?)?");
    /**
     * The possessive run takes all digits and separators. A k, m or b counts as a suffix only when
     * no letter follows, so 5min under NUMBER reads as 5, not 5 million.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "([-+]?)(\\d[\\d.,]*+)(?:([kKmMbB])(?!\\p{L}))?");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private StatNumbers() {
        throw new AssertionError();
    }

    /**
     * Parses a typed number into the stored unit of the given format,
     * or empty when the input is not a number.
     *
     * @param text    the typed text.
     * @param format  the stat's format; drives the time forms and the
     *                decimal scaling.
     * @param decimal the decimal separator rule, or {@code null} for
     *                {@code AUTO}.
     * @return the value in the stored unit (plain count, value×100 for
     *         {@code DECIMAL}, seconds for {@code DURATION}, milliseconds
     *         for {@code MILLIS}), or empty.
     */
    public static OptionalLong parse(String text, StatFormat format, Decimal decimal) {
        if (text == null || text.isBlank()) {
            return OptionalLong.empty();
        }
        // A null format falls back to NUMBER and a null decimal rule to AUTO.
        StatFormat kind = format == null ? StatFormat.NUMBER : format;
        Decimal separator = decimal == null ? Decimal.AUTO : decimal;
        // Strip color codes and tags, then the gaps between digit groups.
        String clean = GAPS.matcher(CODES.matcher(text).replaceAll("")).replaceAll("").strip();
        // Input made only of codes or tags is not a number.
        if (clean.isEmpty()) {
            return OptionalLong.empty();
        }

        boolean time = kind == StatFormat.DURATION || kind == StatFormat.MILLIS;
        Matcher clock = CLOCK.matcher(clean);
        // Time formats accept a clock anywhere in the text; other formats only when the whole text
        // is a clock. The result is in seconds, or milliseconds for MILLIS, so 5:30 typed for a
        // NUMBER stat gives 330.
        if (time ? clock.find() : clock.matches()) {
            return clock(clock, kind == StatFormat.MILLIS);
        }
        if (time) {
            // Unit forms are tried before the plain number so that 45m reads as 45 minutes. A bare
            // 45 matches no unit and falls through to the number path as 45 in the stored unit.
            OptionalLong units = units(clean, kind == StatFormat.MILLIS);
            if (units.isPresent()) {
                return units;
            }
        }

        Matcher number = NUMBER.matcher(clean);
        if (!number.find()) {
            return OptionalLong.empty();
        }
        // Only the first number in the text counts; anything after it is ignored.
        Optional<BigDecimal> value = value(number.group(2), separator, kind);
        if (value.isEmpty()) {
            return OptionalLong.empty();
        }
        BigDecimal result = value.get();
        // Time formats ignore the suffix. Otherwise, 1,5k under AUTO resolves the comma as the
        // decimal point and gives 1.5 × 1000 = 1500.
        if (!time && number.group(3) != null) {
            result = result.multiply(suffix(number.group(3)));
        }
        if (kind == StatFormat.DECIMAL) {
            // DECIMAL values are stored multiplied by 100.
            result = result.multiply(HUNDRED);
        }
        // The sign is applied after scaling, so the suffix and the ×100 act on the magnitude only.
        if ("-".equals(number.group(1))) {
            result = result.negate();
        }
        try {
            // Rounding happens once, at the end: 12.345 as DECIMAL becomes 1234.5 and rounds to
            // 1235. A result outside the long range gives empty.
            return OptionalLong.of(result.setScale(0, RoundingMode.HALF_UP).longValueExact());
        } catch (ArithmeticException overflow) {
            return OptionalLong.empty();
        }
    }

    /**
     * Returns the decimal separator of a digit string, or '\0' when every separator is grouping.
     * value then keeps only the returned character as a point. With both separators present,
     * 1.234,5 yields ',' because the last separator occurs once; 1,234,567 has only repeated
     * commas and yields '\0'.
     */
    static char decimalSeparator(String digits, Decimal decimal, StatFormat format) {
        if (decimal == Decimal.DOT) {
            return '.';
        }
        if (decimal == Decimal.COMMA) {
            return ',';
        }
        // AUTO: a repeated separator or a single one followed by three
        // digits counts as grouping, unless the format is DECIMAL.
        int dots = count(digits, '.');
        int commas = count(digits, ',');
        if (dots > 0 && commas > 0) {
            char last = digits.lastIndexOf('.') > digits.lastIndexOf(',') ? '.' : ',';
            return count(digits, last) == 1 ? last : '\0';
        }
        if (dots == 0 && commas == 0) {
            return '\0';
        }
        char only = dots > 0 ? '.' : ',';
        if (count(digits, only) > 1) {
            return '\0';
        }
        // Counts the digits after a single separator: 1,234 gives 3 and reads as 1234, or as 1.234
        // under DECIMAL; 1,23 gives 2 and reads as 1.23.
        int after = digits.length() - digits.indexOf(only) - 1;
        return after == 3 && format != StatFormat.DECIMAL ? '\0' : only;
    }

    private static Optional<BigDecimal> value(String raw, Decimal decimal, StatFormat format) {
        // Trailing separators are dropped first, so 1,000. is judged exactly like 1,000.
        String digits = raw.replaceAll("[.,]+$", "");
        if (digits.isEmpty()) {
            return Optional.empty();
        }
        char separator = decimalSeparator(digits, decimal, format);
        StringBuilder plain = new StringBuilder(digits.length());
        for (int index = 0; index < digits.length(); index++) {
            char character = digits.charAt(index);
            // Characters other than digits and the chosen separator are skipped, including the
            // other separator, which removes grouping marks.
            if (Character.isDigit(character)) {
                plain.append(character);
            } else if (character == separator) {
                plain.append('.');
            }
        }
        // An explicit DOT or COMMA with that separator repeated, such as 1.2.3 under DOT, leaves
        // two points and ends here as empty.
        try {
            return Optional.of(new BigDecimal(plain.toString()));
        } catch (NumberFormatException malformed) {
            return Optional.empty();
        }
    }

    private static OptionalLong clock(Matcher clock, boolean millis) {
        try {
            long first = Long.parseLong(clock.group(2));
            long second = Long.parseLong(clock.group(3));
            // Two fields mean minutes and seconds, three mean hours, minutes and seconds. So 90:00
            // gives 5400, and 1:30:00 also gives 5400.
            long seconds = clock.group(4) == null
                    ? Math.addExact(Math.multiplyExact(first, 60), second)
                    : Math.addExact(Math.addExact(Math.multiplyExact(first, 3600), second * 60),
                            Long.parseLong(clock.group(4)));
            // Pad the fraction to three digits so it reads as milliseconds.
            long fraction = clock.group(5) == null
                    ? 0 : Long.parseLong((clock.group(5) + "00").substring(0, 3));
            // For MILLIS, 1:23.4 pads the fraction to 400 and gives 83 × 1000 + 400 = 83400;
            // DURATION drops the fraction.
            long value = millis ? Math.addExact(Math.multiplyExact(seconds, 1_000), fraction) : seconds;
            return OptionalLong.of("-".equals(clock.group(1)) ? -value : value);
        } catch (ArithmeticException | NumberFormatException overflow) {
            return OptionalLong.empty();
        }
    }

    private static OptionalLong units(String text, boolean millis) {
        Matcher units = UNITS.matcher(text);
        // The first non-empty match wins, so only the first run of units in the text counts:
        // 1h30min gives 3600 + 1800 = 5400 seconds, and 2d gives 172800.
        while (units.find()) {
            if (units.group(1) == null && units.group(2) == null
                    && units.group(3) == null && units.group(4) == null) {
                continue;
            }
            try {
                // Exact conversion turns any overflow into an empty result instead of a wrapped
                // value.
                BigDecimal seconds = amount(units.group(1)).multiply(BigDecimal.valueOf(86_400))
                        .add(amount(units.group(2)).multiply(BigDecimal.valueOf(3_600)))
                        .add(amount(units.group(3)).multiply(BigDecimal.valueOf(60)))
                        .add(amount(units.group(4)));
                return OptionalLong.of((millis
                        ? seconds.multiply(BigDecimal.valueOf(1_000)) : seconds)
                        .setScale(0, RoundingMode.HALF_UP).longValueExact());
            } catch (ArithmeticException | NumberFormatException overflow) {
                return OptionalLong.empty();
            }
        }
        return OptionalLong.empty();
    }

    private static BigDecimal amount(String group) {
        // A unit that was not typed counts as zero; a comma reads as the decimal point.
        return group == null ? BigDecimal.ZERO : new BigDecimal(group.replace(',', '.'));
    }

    private static BigDecimal suffix(String suffix) {
        return switch (suffix.toLowerCase(Locale.ROOT)) {
            case "k" -> BigDecimal.valueOf(1_000L);
            case "m" -> BigDecimal.valueOf(1_000_000L);
            // Reached only with b or B, since NUMBER captures just k, m and b in either case.
            default -> BigDecimal.valueOf(1_000_000_000L);
        };
    }

    private static int count(String text, char character) {
        int found = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == character) {
                found++;
            }
        }
        return found;
    }
}
