/*
 * Fills a reward's commands and custom values with the placeholders the reward code passes
 * (%player%, %uuid%, %streak%, ...). Each %key% with a value is replaced in one pass, so text
 * inside a value is never replaced again; unknown %tokens% stay as written. command also drops a
 * leading slash, since the console dispatches commands without one.
 */
package net.torvaren.shared.reward;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** %key% substitution for reward texts. */
public final class RewardPlaceholders {

    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    private RewardPlaceholders() {
        throw new AssertionError();
    }

    /** A console command line: placeholders filled, a leading slash removed. */
    public static String command(String command, Map<String, String> values) {
        String line = fill(command, values).strip();
        return line.startsWith("/") ? line.substring(1) : line;
    }

    /** The text with each known %key% replaced by its value. */
    public static String fill(String text, Map<String, String> values) {
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
