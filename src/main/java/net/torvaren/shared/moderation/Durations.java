/*
 * Words a span of time for moderation texts, such as the time a mute has left: days, hours,
 * minutes and seconds, largest first, leaving out zero parts ("1d 2h 5s"). A span under a second,
 * or a negative one, reads "0s".
 */
package net.torvaren.shared.moderation;

import java.util.StringJoiner;

/** Short duration text. */
public final class Durations {

    private static final long[] UNITS = {86_400_000L, 3_600_000L, 60_000L, 1_000L};
    private static final String[] SUFFIXES = {"d", "h", "m", "s"};

    private Durations() {
        throw new AssertionError();
    }

    /** The span in {@code millis} as "1d 2h 3m 4s", zero parts left out. */
    public static String format(long millis) {
        long left = Math.max(0L, millis);
        StringJoiner out = new StringJoiner(" ");
        for (int i = 0; i < UNITS.length; i++) {
            long count = left / UNITS[i];
            left %= UNITS[i];
            if (count > 0) out.add(count + SUFFIXES[i]);
        }
        return out.length() == 0 ? "0s" : out.toString();
    }
}
