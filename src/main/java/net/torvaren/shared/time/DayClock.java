/*
 * Maps instants to a logical calendar day whose boundary sits at a configurable wall-clock reset
 * time in a given zone, and maps a day back to the instant it starts. day shifts the local
 * date-time back by the reset's seconds, so hours before the reset fall into the previous date.
 * start and nextReset invert that by attaching the reset time to a date. The static zone and time
 * parsers turn operator strings into the two record components, returning empty rather than
 * throwing on bad input.
 */
package net.torvaren.shared.time;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Daily/weekly limits and streaks need a "day": a {@link LocalDate} that changes at a fixed
 * wall-clock time in a fixed zone. Everything here is pure so the roll-over behaviour around
 * midnight is tested without a server.
 *
 * <p>The {@code reset} time shifts the day boundary: an instant belongs to the day whose
 * {@code reset} it last passed, so with a 05:00 reset, 02:00 still belongs to the previous day.
 */
public record DayClock(ZoneId zone, LocalTime reset) {

    /** The zone setting that selects the system default zone. */
    public static final String SERVER_ZONE = "server";

    public DayClock {
        Objects.requireNonNull(zone, "zone");
        // A null reset falls back to midnight, which makes the logical day the plain local date.
        // Dropping nanoseconds keeps whole seconds, so toSecondOfDay in day and the time used by
        // start describe the same boundary.
        reset = reset == null ? LocalTime.MIDNIGHT : reset.withNano(0);
    }

    public static DayClock utc() {
        return new DayClock(ZoneId.of("UTC"), LocalTime.MIDNIGHT);
    }

    /** The logical day for an instant. Two instants in the same logical day get the same date. */
    public LocalDate day(Instant instant) {
        // Example with a 05:00 reset: 02:00 local on the 10th minus 18000 seconds is 21:00 on the
        // 9th, so the day is the 9th. The shift is applied to the local date-time rather than the
        // instant, so it stays in wall-clock terms across daylight-saving changes.
        return instant.atZone(zone).toLocalDateTime().minusSeconds(reset.toSecondOfDay()).toLocalDate();
    }

    /** Days since the epoch of the logical day. */
    public long epochDay(Instant instant) {
        return day(instant).toEpochDay();
    }

    public Instant start(LocalDate day) {
        // If the reset time falls in a daylight-saving gap, atZone moves it forward by the gap's
        // length, so that day starts later.
        return day.atTime(reset).atZone(zone).toInstant();
    }

    /** End of the current logical day — the reset boundary. */
    public Instant nextReset(Instant now) {
        // The start of the following logical day is the first instant that day() maps to a later
        // date.
        return start(day(now).plusDays(1));
    }

    /** Parses an operator "zone" setting: a zone id, or {@code server}/{@code system} for the system default. */
    public static Optional<ZoneId> zone(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String value = raw.strip();
        // Both keywords are matched ignoring case, so "SERVER" also selects the system default.
        if (value.equalsIgnoreCase(SERVER_ZONE) || value.equalsIgnoreCase("system")) {
            return Optional.of(ZoneId.systemDefault());
        }
        try {
            // Unknown or malformed ids throw DateTimeException, which becomes an empty result.
            return Optional.of(ZoneId.of(value));
        } catch (DateTimeException malformed) {
            return Optional.empty();
        }
    }

    /** Parses a reset time: a bare hour ({@code 5}, read as 05:00), {@code 5:30} or {@code 17:00}. */
    public static Optional<LocalTime> time(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String value = raw.strip().toLowerCase(Locale.ROOT);
        // One or two digits are read as a bare hour; values of 24 or more are rejected rather than
        // wrapped.
        if (value.matches("\\d{1,2}")) {
            int hour = Integer.parseInt(value);
            return hour < 24 ? Optional.of(LocalTime.of(hour, 0)) : Optional.empty();
        }
        try {
            // LocalTime.parse needs a two-digit hour, so four-character input such as "5:30"
            // becomes "05:30". "17:00" passes unchanged, and "5:3" fails to parse and returns
            // empty.
            return Optional.of(LocalTime.parse(value.length() == 4 ? "0" + value : value));
        } catch (DateTimeParseException malformed) {
            return Optional.empty();
        }
    }
}
