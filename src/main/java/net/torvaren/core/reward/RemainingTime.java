/*
 * Converts a span in milliseconds into hours and minutes for display.
 */
package net.torvaren.core.reward;

/**
 * Splits a remaining span into hours and minutes.
 */
public final class RemainingTime
{
    private RemainingTime() { throw new AssertionError(); }

    /** A remaining span, split into hours and minutes. */
    public record Parts(long hours, long minutes) { }

    /**
     * Split a span in milliseconds. The span is rounded up to whole minutes
     * and never reads as less than one minute.
     */
    public static Parts of(final long millis)
    {
        // Example: 61,000 ms gives (61,000 + 59,999) / 60,000 = 2 minutes, which is Parts(0, 2). A
        // negative span is clamped to 0 and still reads as 1 minute.
        final long minutes = Math.max(1L, (Math.max(0L, millis) + 59_999L) / 60_000L);
        return new Parts(minutes / 60L, minutes % 60L);
    }
}
