/*
 * Counts the particles booked within the current tick, reading the tick from a supplied clock and
 * resetting the count whenever the clock value changes. take and left both roll the tick first, so
 * the count never carries over from an earlier tick. max can be changed at any time and is read on
 * the next call.
 */
package net.torvaren.shared.cosmetics;

import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * The amount of particles a player is allowed to cost within one tick.
 *
 * <p>The first action of a tick always runs, whatever its cost, so an action costing more than
 * the limit is not refused every time. Only the second onwards is checked against the limit.
 *
 * <p>Not safe to share between threads.
 */
public final class ParticleBudget {

    private final LongSupplier clock;
    private int max;
    /**
     * Starts at Long.MIN_VALUE, so the first call resets the count unless the clock itself returns
     * that value.
     */
    private long tick = Long.MIN_VALUE;
    /**
     * Particles booked in the tick held by tick; this can exceed max after an oversized first
     * action.
     */
    private int spent;

    /**
     * @param max   The amount of particles a player is allowed to cost within one tick.
     * @param clock The current tick, whatever its unit, as long as no two ticks share a value.
     */
    public ParticleBudget(int max, LongSupplier clock) {
        // Limits below 1 are raised to 1, so zero or negative settings still leave room for cost 1
        // per tick.
        this.max = Math.max(1, max);
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** @param max The new limit, read on the next action. */
    public void max(int max) {
        this.max = Math.max(1, max);
    }

    /** @return The current limit. */
    public int max() {
        return max;
    }

    /**
     * @param cost The amount of particles the action costs.
     * @return Whether there is room left for it, the cost is booked when there is, the first
     *         action of the tick always runs, whatever its cost.
     */
    public boolean take(int cost) {
        // Zero or negative costs are always allowed, and they neither roll the tick nor change
        // spent.
        if (cost <= 0) {
            return true;
        }
        roll();
        // spent > 0 lets the first costly action of a tick through alone. With max 10, take(25) on
        // a fresh tick succeeds and spent becomes 25, and any later positive cost fails until the
        // clock moves. With spent 6, take(4) passes because 10 <= 10, while take(5) fails.
        if (spent > 0 && spent + cost > max) {
            return false;
        }
        spent += cost;
        return true;
    }

    /** @return The room left within the current tick. */
    public int left() {
        roll();
        // Clamped at 0 because spent can be above max after an oversized first action.
        return Math.max(0, max - spent);
    }

    /** A new tick, an empty count. */
    private void roll() {
        long now = clock.getAsLong();
        // Any change of the clock value, forward or backward, starts a new count.
        if (now != tick) {
            tick = now;
            spent = 0;
        }
    }
}
