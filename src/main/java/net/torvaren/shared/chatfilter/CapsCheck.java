/*
 * Static helpers for shouting in chat: one measures what share of a message's letters are upper
 * case, the other rewrites a message in lower case with its first letter capitalised.
 */
package net.torvaren.shared.chatfilter;

import java.util.Locale;
import java.util.OptionalInt;

/**
 * Shouting, measured as the casing of the letters alone, and the softening that
 * undoes it. Whitespace and punctuation never count for or against anyone.
 */
public final class CapsCheck {

    private CapsCheck() {
        // Not instantiable; even reflective construction fails.
        throw new AssertionError();
    }

    /**
     * How much of {@code text} is capitals: the percentage of its letters that
     * are upper-case, or empty for text with fewer than {@code minLetters}
     * letters (or none at all).
     */
    public static OptionalInt percent(String text, int minLetters) {
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isLetter(c)) {
                continue;
            }
            letters++;
            if (Character.isUpperCase(c)) {
                upper++;
            }
        }
        // The zero check guards the division even when minLetters is zero or less. Example: "HELLO
        // world!" has 10 letters, 5 of them upper case, giving 50; integer division rounds down,
        // so 2 of 3 gives 66.
        if (letters == 0 || letters < minLetters) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(upper * 100 / letters);
    }

    /** Lower-cased, with the first letter the message starts with raised. */
    public static String soften(String text) {
        // Locale.ROOT keeps the lower-casing independent of the default locale. Example: "...WOW
        // NO" becomes "...Wow no".
        String lower = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            if (Character.isLetter(lower.charAt(i))) {
                return lower.substring(0, i)
                        + Character.toUpperCase(lower.charAt(i))
                        + lower.substring(i + 1);
            }
        }
        return lower;
    }
}
