/*
 * Computes streak transitions over epoch-day numbers, the kind DayClock.epochDay produces, and a
 * read-only view of a stored streak. next returns a Step recording the new streak length, whether
 * today counted, the length lost on a break, and how many quiet days were skipped. current applies
 * the same grace threshold without producing any new state.
 */
package net.torvaren.shared.time;

/**
 * Advances an activity streak by one logical day and decides what a status read shows. Pure —
 * every rule here is reachable without a database.
 *
 * <p>{@code grace} extra days may pass without breaking the streak; the streak then carries on
 * as if the quiet days had been played.
 */
public final class Streaks {

    /** No day ever recorded. */
    public static final long NEVER = Long.MIN_VALUE;

    /** Tells apart a continued streak, a grace-covered gap and a real break. */
    public record Step(int streak, boolean counted, int lost, int missed) {
        /**
         * On a break, lost holds the old streak length, so a fresh first day (lost 0) is not
         * reported as broken.
         */
        public boolean broken() {
            return lost > 0;
        }
    }

    private Streaks() {
        throw new AssertionError();
    }

    /**
     * One recorded day in {@code today}.
     *
     * <p>When {@code lastDay} is {@link #NEVER} or there is no streak yet, the day starts a new
     * streak of one; up to {@code grace} whole days between {@code lastDay} and {@code today} keep
     * the streak alive.
     */
    public static Step next(long lastDay, int streak, long today, int grace) {
        if (lastDay == NEVER || streak <= 0) {
            return new Step(1, true, 0, 0);
        }
        if (today <= lastDay) {
            // Same logical day — the player may log on any number of times, it counts once.
            return new Step(streak, false, 0, 0);
        }
        long gap = today - lastDay;
        // missed counts the whole quiet days in between, capped at Integer.MAX_VALUE. For example,
        // lastDay 10 and today 13 give a gap of 3 and missed 2.
        int missed = (int) Math.min(Integer.MAX_VALUE, gap - 1);
        // With grace 2, a gap of 3 is within 1 + 2, so the streak grows, while a gap of 4 breaks
        // it. A negative grace counts as zero.
        if (gap <= 1L + Math.max(0, grace)) {
            // The streak saturates at Integer.MAX_VALUE instead of overflowing to a negative
            // value.
            return new Step(streak == Integer.MAX_VALUE ? streak : streak + 1, true, 0, missed);
        }
        // After a break the streak restarts at 1, because today itself is played.
        return new Step(1, true, streak, missed);
    }

    /**
     * What to <em>show</em> for a streak as of {@code today} without storing anything — a streak
     * whose gap exceeds the grace window reads as zero.
     */
    public static int current(long lastDay, int streak, long today, int grace) {
        if (lastDay == NEVER || streak <= 0) return 0;
        if (today <= lastDay) return streak;
        // This uses the same threshold as next, so the shown value matches what the next recorded
        // day will decide.
        return today - lastDay <= 1L + Math.max(0, grace) ? streak : 0;
    }
}
