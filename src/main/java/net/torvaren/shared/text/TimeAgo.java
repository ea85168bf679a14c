/*
 * Classifies a duration in milliseconds into a unit and a whole count for wording an age or a time
 * remaining. Elapsed ages under a minute read as NOW, and remaining times are raised to one full
 * minute. Both then share the same thresholds in span.
 */
package net.torvaren.shared.text;

import java.util.Locale;

/**
 * Human-readable age of an instant, shared by every surface that words an age.
 */
public record TimeAgo(TimeAgo.Unit unit, long amount) {

    private static final long MINUTE = 60_000;
    private static final long HOUR = 3_600_000;
    private static final long DAY = 86_400_000;

    /** The granularity an age is worded at. */
    public enum Unit {
        UNKNOWN, NOW, MINUTES, HOURS, DAYS, MONTHS;

        /**
         * The locale key suffix — the lowercase unit name.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Age of {@code then} measured against {@code now}; a non-positive {@code then} is unknown. */
    public static TimeAgo since(long then, long now) {
        if (then <= 0L) {
            return new TimeAgo(Unit.UNKNOWN, 0L);
        }
        // A then later than now clamps to zero elapsed and so reads as NOW.
        return of(Math.max(0L, now - then));
    }

    /** An already-computed elapsed duration. */
    public static TimeAgo of(long millis) {
        if (millis < MINUTE) {
            return new TimeAgo(Unit.NOW, 0L);
        }
        return span(millis);
    }

    /** Time left until an expiry, floored to one minute: never worded as zero. */
    public static TimeAgo remaining(long millis) {
        // Ten seconds left reads as 1 minute instead of 0 minutes.
        return span(Math.max(MINUTE, millis));
    }

    /**
     * Integer division floors each count: under one hour gives minutes, under 48 hours gives hours
     * (47.9 hours is 47), under 60 days gives days, and beyond that 30-day months, so 75 days
     * gives 2.
     */
    private static TimeAgo span(long millis) {
        if (millis < HOUR) {
            return new TimeAgo(Unit.MINUTES, millis / MINUTE);
        }
        if (millis < DAY * 2) {
            return new TimeAgo(Unit.HOURS, millis / HOUR);
        }
        if (millis < DAY * 60) {
            return new TimeAgo(Unit.DAYS, millis / DAY);
        }
        return new TimeAgo(Unit.MONTHS, millis / (DAY * 30));
    }
}
