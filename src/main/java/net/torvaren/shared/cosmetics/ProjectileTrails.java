/*
 * Keeps a bounded, insertion-ordered map of projectiles in flight and paints each one's trail
 * through a Driver from a single repeating timer obtained from TickClock. track adds a flight and
 * starts the timer when none runs. land, forgetOwner, forget, stop and tick itself remove flights,
 * and every removal path ends in stopWhenIdle, which stops the timer once the map is empty. Each
 * tick walks a snapshot from a rotating offset, drops flights that are too old or no longer
 * flying, paints at every interval-th age and ages the survivors by one. No member is
 * synchronized.
 */
package net.torvaren.shared.cosmetics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.torvaren.api.cosmetics.Cosmetic;

/**
 * The trails of the projectiles that are still flying, painted from one timer for every flight
 * instead of one task per shot.
 *
 * <p>The first flight starts the timer and the last one stops it.
 */
public final class ProjectileTrails<P> {

    /**
     * The platform around the timer, the paint belongs there, not here.
     *
     * @param <P> The projectile, the same type the caller tracks.
     */
    public interface Driver<P> {
        /** @param projectile The projectile to look at. @return Whether it is still flying. */
        boolean flying(P projectile);

        /**
         * @param projectile The projectile in the air.
         * @param owner      Who fired it.
         * @param cosmetic   The trail to paint.
         * @param age        The ticks the flight has been followed so far.
         * @return Whether the paint went through, the first flight refused is walked first on
         *         the next tick.
         */
        boolean paint(P projectile, UUID owner, Cosmetic cosmetic, long age);
    }

    /**
     * One flight that is being painted.
     *
     * @param <P> The projectile, the same type the caller tracks.
     */
    private static final class Flight<P> {

        private final P projectile;
        private final UUID owner;
        private final Cosmetic cosmetic;
        /** The ticks the flight has been followed so far, the schedule is read off it. */
        private long age;

        /**
         * @param projectile The projectile in the air.
         * @param owner      Who fired it.
         * @param cosmetic   The trail being painted.
         */
        private Flight(P projectile, UUID owner, Cosmetic cosmetic) {
            this.projectile = projectile;
            this.owner = owner;
            this.cosmetic = cosmetic;
        }
    }

    private final TickClock clock;
    private final Driver<P> driver;

    /** In the order the shots were tracked. */
    private final Map<UUID, Flight<P>> flights = new LinkedHashMap<>();

    /**
     * These bounds are always at least 1 after configure, and tick reads them directly, so a
     * reload applies from the next tick on.
     */
    private int interval;
    private int maxTicks;
    private int maxTracked;
    /** not null while the timer is running, what it is stopped with. */
    private Runnable stopper;
    /** The position in the flights the next tick starts walking from. */
    private int offset;
    /** The flight refused on the last tick, walked first on the next one while it is tracked. */
    private UUID resume;

    /**
     * @param clock      What runs the tick.
     * @param driver     The platform the flights are painted into.
     * @param interval   The amount of ticks between the paints of one projectile.
     * @param maxTicks   The age after which a flight stops being painted.
     * @param maxTracked The amount of flights tracked at once, a flight that does not fit is
     *                   not tracked.
     */
    public ProjectileTrails(TickClock clock, Driver<P> driver, int interval, int maxTicks, int maxTracked) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.driver = Objects.requireNonNull(driver, "driver");
        // The bounds go through configure, so construction and reloads share the same clamping.
        configure(interval, maxTicks, maxTracked);
    }

    /**
     * The reload of the config, every flight running is bound by it before the next paint.
     *
     * @param interval   The amount of ticks between the paints of one projectile.
     * @param maxTicks   The age after which a flight stops being painted.
     * @param maxTracked The amount of flights tracked at once, a flight that does not fit is
     *                   not tracked.
     */
    public void configure(int interval, int maxTicks, int maxTracked) {
        // Clamping keeps interval above zero for the modulo in tick; maxTicks 1 paints a flight
        // only at age 0 and drops it on its next tick.
        this.interval = Math.max(1, interval);
        this.maxTicks = Math.max(1, maxTicks);
        // Lowering maxTracked below the current count drops no flight; it only blocks new tracks
        // until enough flights have ended.
        this.maxTracked = Math.max(1, maxTracked);
    }

    /**
     * @param id         The projectile, told apart from the others by it.
     * @param projectile The projectile.
     * @param owner      Who did the shooting.
     * @param cosmetic   The trail that is owned.
     * @return Whether the flight is painted, it is not when it is already, or when the limit is there.
     */
    public boolean track(UUID id, P projectile, UUID owner, Cosmetic cosmetic) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(cosmetic, "cosmetic");
        // A repeated id is refused rather than replacing its flight, and so is any track once the
        // map holds maxTracked entries.
        if (flights.containsKey(id) || flights.size() >= maxTracked) {
            return false;
        }
        flights.put(id, new Flight<>(projectile, owner, cosmetic));
        // The timer starts only for the first flight after an idle period, and later tracks reuse
        // it; the returned Runnable is kept as the handle that stops it.
        if (stopper == null) {
            stopper = clock.start(this::tick);
        }
        return true;
    }

    /** @param id The projectile in question. @return Whether its flight is still being painted. */
    public boolean tracking(UUID id) {
        // A null id reports false instead of throwing.
        return id != null && flights.containsKey(id);
    }

    /**
     * Stops painting a flight that ended.
     *
     * @param id The projectile that landed.
     */
    public void land(UUID id) {
        // Only an actual removal can empty the map, so the idle check runs just then.
        if (id != null && flights.remove(id) != null) {
            stopWhenIdle();
        }
    }

    /**
     * Forgets every flight fired by the owner.
     *
     * @param owner The player to forget.
     * @return How many shots dropped away with them.
     */
    public int forgetOwner(UUID owner) {
        // The stored owner is never null, so equals is safe to call on it, and a null argument
        // matches no flight.
        return forgetIf(flight -> flight.owner.equals(owner));
    }

    /**
     * @param where Recognizes the projectiles whose flights are to be forgotten.
     * @return How many of them were forgotten.
     */
    public int forget(Predicate<P> where) {
        return forgetIf(flight -> where.test(flight.projectile));
    }

    /** @return The flights being tracked. */
    public int tracked() {
        return flights.size();
    }

    /** @return Whether the timer runs. */
    public boolean ticking() {
        return stopper != null;
    }

    /** Forgets the shots and stops the timer. */
    public void stop() {
        // Clearing first makes stopWhenIdle see an empty map and stop a running timer.
        flights.clear();
        stopWhenIdle();
    }

    /** What the timer turns, one tick, public so it can be turned one at a time. */
    public void tick() {
        // The walk goes over a copy of the entries, so removals during the walk, including any
        // made from inside driver calls, do not disturb the iteration.
        List<Map.Entry<UUID, Flight<P>>> snapshot = new ArrayList<>(flights.entrySet());
        int amount = snapshot.size();
        if (amount > 0) {
            // floorMod wraps the stored offset into the current size, which may have changed since
            // the last tick; offset 7 with 5 flights starts at index 2.
            int first = Math.floorMod(offset, amount);
            for (int at = 0; resume != null && at < amount; at++) {
                if (snapshot.get(at).getKey().equals(resume)) {
                    first = at;
                }
            }
            int skipped = -1;
            for (int at = 0; at < amount; at++) {
                // Every index is visited once in circular order; with 5 flights and first 3, the
                // order is 3, 4, 0, 1, 2.
                int current = (first + at) % amount;
                Map.Entry<UUID, Flight<P>> entry = snapshot.get(current);
                Flight<P> flight = entry.getValue();
                // A flight removed or replaced while this tick is being walked is skipped.
                if (flights.get(entry.getKey()) != flight) {
                    continue;
                }
                // A flight is dropped on the tick its age reaches maxTicks or the driver reports
                // it landed, and it is neither painted nor aged on that tick.
                if (flight.age >= maxTicks || !driver.flying(flight.projectile)) {
                    flights.remove(entry.getKey());
                    continue;
                }
                // Paints happen only at ages that are multiples of interval, so interval 3 paints
                // at ages 0, 3, 6 and so on; a refusal is noted only when a paint was attempted.
                if (flight.age % interval == 0L
                        && !driver.paint(flight.projectile, flight.owner, flight.cosmetic, flight.age)
                        && skipped < 0) {
                    // Only the first refusal of the walk is kept, as an index into this snapshot.
                    skipped = current;
                }
                // The age advances on every tick the flight survives, whether it was painted or
                // not and whether or not the paint went through.
                flight.age += 1L;
            }
            // The first flight refused is walked first on the next tick, otherwise the start
            // moves on by one.
            offset = skipped >= 0 ? skipped : first + 1;
            resume = skipped >= 0 ? snapshot.get(skipped).getKey() : null;
        }
        // This runs even when the walk removed the last flight, so that tick stops the timer.
        stopWhenIdle();
    }

    /**
     * @param which Recognizes the flights to forget.
     * @return How many of them were forgotten.
     */
    private int forgetIf(Predicate<Flight<P>> which) {
        // The count of removed flights comes from the size difference, since removeIf only reports
        // whether anything went.
        int before = flights.size();
        flights.values().removeIf(which);
        int removed = before - flights.size();
        if (removed > 0) {
            stopWhenIdle();
        }
        return removed;
    }

    /** Stops the timer when there is not a single flight left for it to paint. */
    private void stopWhenIdle() {
        // The stopper check makes the stop handle run at most once per started timer.
        if (flights.isEmpty() && stopper != null) {
            Runnable running = stopper;
            // The field is cleared before the handle runs, so a re-entrant call sees the timer as
            // stopped and a later track starts a fresh one.
            stopper = null;
            running.run();
        }
    }
}
