/*
 * Reduces chat text to the forms the filter compares. simplify gives the form the repeat rule
 * compares (lower case letters and digits, runs of one char collapsed); canonical gives the form
 * words are matched in (accents dropped, lower case, leet chars read as the letters they stand
 * for, everything else dropped). words splits a listed entry like the matcher splits a message, and
 * trimmed cuts the punctuation around a token.
 */
package net.torvaren.shared.chatfilter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The normal forms chat text is compared in. */
public final class TextNormalizer {

    /** Leet chars and the letters they stand for, position by position. */
    private static final String LEET = "013456789@$!|€+";
    private static final String LETTERS = "oieasgtbgasilet";

    private TextNormalizer() {
        throw new AssertionError();
    }

    /** Lower-case letters and digits only, each run of one char cut to one: "Hiii!! you" gives "hiyou". */
    public static String simplify(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c) && (out.isEmpty() || out.charAt(out.length() - 1) != c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Accents dropped, lower case, leet read as letters, anything else dropped: "1d!0t." gives "idiot". */
    public static String canonical(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            int leet = LEET.indexOf(c);
            if (leet >= 0) {
                out.append(LETTERS.charAt(leet));
            } else if (Character.isLetterOrDigit(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The pieces of an entry between whitespace and chars that are neither letter, digit nor leet. */
    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c) || leet(c)) {
                word.append(c);
            } else if (!word.isEmpty()) {
                out.add(word.toString());
                word.setLength(0);
            }
        }
        return out;
    }

    /** Whether {@code c} is a char that stands in for a letter, such as 3, @ or $. */
    public static boolean leet(char c) {
        return LEET.indexOf(c) >= 0;
    }

    /** The range [start, end) of {@code text} without the chars that are neither letter nor digit at both ends. */
    public static int[] trimmed(String text, int start, int end) {
        while (start < end && !Character.isLetterOrDigit(text.charAt(start))) start++;
        while (end > start && !Character.isLetterOrDigit(text.charAt(end - 1))) end--;
        return new int[] {start, end};
    }
}
