/*
 * Writes an uptime in seconds as its two largest units, for the server cards of the network menu:
 * 93784 seconds reads "1d 2h", 3720 reads "1h 2m", 75 reads "1m 15s" and 42 reads "42s".
 */
package net.torvaren.core.network;

/** Short uptime texts. */
public final class UptimeFormat {

    private UptimeFormat() {
        throw new AssertionError();
    }

    /** The uptime as its two largest units; a negative uptime reads as 0s. */
    public static String compact(long seconds) {
        long total = Math.max(0L, seconds);
        long days = total / 86_400L;
        long hours = total / 3_600L % 24L;
        long minutes = total / 60L % 60L;
        long rest = total % 60L;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes > 0 ? minutes + "m " + rest + "s" : rest + "s";
    }
}
