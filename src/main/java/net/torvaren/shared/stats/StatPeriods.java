/*
 * Decides which ranking periods run and, for a given instant, which period it falls in and when
 * that period ends. Both id and end first map the instant to a calendar day through DayClock.day,
 * then move to the week start or the first of the month. The label and the rollover instant
 * therefore come from the same day and stay consistent. end converts the next period's first day
 * back to an instant through DayClock.start.
 */
package net.torvaren.shared.stats;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.torvaren.api.stats.StatPeriod;
import net.torvaren.shared.time.DayClock;

/**
 * The rules on the ranking periods: which of them run, when a period
 * rolls over and how it is labeled.
 *
 * <p>All boundaries follow the given {@link DayClock}.
 *
 * @param clock     the day placement the boundaries follow.
 * @param weekStart the day a week starts on.
 * @param weekly    whether the weekly ranking counts.
 * @param monthly   whether the monthly ranking counts.
 */
public record StatPeriods(DayClock clock, DayOfWeek weekStart, boolean weekly, boolean monthly) {

    /** The period id of the all-time section. */
    public static final String ALL_TIME_ID = "all";

    /**
     * Builds the rules; a missing week start falls back to Monday.
     */
    public StatPeriods {
        Objects.requireNonNull(clock, "clock");
        // Only weekStart is defaulted; a null clock fails above with a NullPointerException naming
        // clock.
        weekStart = weekStart == null ? DayOfWeek.MONDAY : weekStart;
    }

    /**
     * The default rules: all rankings on, weeks starting Monday, days
     * starting at midnight in the system zone.
     *
     * @return the default rules.
     */
    public static StatPeriods defaults() {
        // Takes the JVM's default zone at the time of the call, so periods follow the host's time
        // zone.
        return new StatPeriods(new DayClock(ZoneId.systemDefault(), LocalTime.MIDNIGHT),
                DayOfWeek.MONDAY, true, true);
    }

    /**
     * Whether a period runs.
     *
     * @param period the period.
     * @return {@code true} when the period counts.
     */
    public boolean enabled(StatPeriod period) {
        return switch (period) {
            case ALL_TIME -> true;
            case WEEKLY -> weekly;
            case MONTHLY -> monthly;
        };
    }

    /**
     * The periods that currently run.
     *
     * @return the active periods.
     */
    public Set<StatPeriod> active() {
        // All-time is always included, whatever the flags say.
        Set<StatPeriod> active = EnumSet.of(StatPeriod.ALL_TIME);
        if (weekly) {
            active.add(StatPeriod.WEEKLY);
        }
        if (monthly) {
            active.add(StatPeriod.MONTHLY);
        }
        // The returned set is immutable and, unlike the EnumSet, has no guaranteed iteration
        // order.
        return Set.copyOf(active);
    }

    /**
     * The label of the period running at an instant: the start date of
     * the week, the year and month, or {@link #ALL_TIME_ID}.
     *
     * @param period the period.
     * @param now    the instant.
     * @return the period id.
     */
    public String id(StatPeriod period, Instant now) {
        LocalDate day = this.clock.day(now);
        return switch (period) {
            case ALL_TIME -> ALL_TIME_ID;
            // The weekly id is the ISO date of the week's first day: with weekStart MONDAY, a
            // Wednesday maps back two days to its Monday, and a Monday maps to itself.
            case WEEKLY -> day.with(TemporalAdjusters.previousOrSame(this.weekStart)).toString();
            // The monthly id keeps only the year-and-month part of the ISO date, its first seven
            // characters.
            case MONTHLY -> day.withDayOfMonth(1).toString().substring(0, 7);
        };
    }

    /**
     * The instant a period rolls over at; the all-time period answers
     * {@link Instant#MAX}.
     *
     * @param period the period.
     * @param now    an instant inside the period.
     * @return the first instant of the next period.
     */
    public Instant end(StatPeriod period, Instant now) {
        LocalDate day = this.clock.day(now);
        return switch (period) {
            case ALL_TIME -> Instant.MAX;
            // The week ends at the start, as DayClock places it, of the day seven days after the
            // week's first day.
            case WEEKLY -> this.clock.start(day.with(TemporalAdjusters.previousOrSame(this.weekStart))
                    .plusWeeks(1));
            // The month ends at the start, as DayClock places it, of the first day of the next
            // month.
            case MONTHLY -> this.clock.start(day.withDayOfMonth(1).plusMonths(1));
        };
    }

    /**
     * Parses a weekday by its English name, a prefix of at least two
     * letters, or a few German names.
     *
     * @param text the input.
     * @return the weekday, or empty.
     */
    public static Optional<DayOfWeek> weekday(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        // Upper-casing matches the DayOfWeek constant names. A prefix needs at least two letters,
        // so TU gives TUESDAY while T gives nothing; two letters already tell all seven days
        // apart.
        String normalized = text.strip().toUpperCase(Locale.ROOT);
        for (DayOfWeek day : DayOfWeek.values()) {
            if (day.name().equals(normalized)
                    || day.name().startsWith(normalized) && normalized.length() >= 2) {
                return Optional.of(day);
            }
        }
        // The German names are checked only after no English name or prefix matched.
        return switch (normalized) {
            case "MONTAG" -> Optional.of(DayOfWeek.MONDAY);
            case "SONNTAG" -> Optional.of(DayOfWeek.SUNDAY);
            case "SAMSTAG" -> Optional.of(DayOfWeek.SATURDAY);
            default -> Optional.empty();
        };
    }
}
