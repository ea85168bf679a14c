/*
 * Drives effect runs frame by frame off one TickClock, whose callback is tick. play runs a new
 * run's first frame at once; if the run keeps going, play adds it to the list and starts the
 * clock. Each tick steps every run once, in an order that rotates from tick to tick. step turns a
 * false return, a thrown exception or an overrun duration into removal, followed by exactly one
 * end call through finish. The clock stops whenever the list empties and restarts on the next
 * play.
 */
package net.torvaren.shared.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs effects as stateful multi-tick "programs" on one repeating driver,
 * advancing each run's {@link Run#frame(int)} through its ticks.
 *
 * <p>Each frame gets a scheduler-maintained tick counter (0, 1, 2, ...)
 * instead of a wall elapsed time, so an animation plays identically whether
 * its ticks run on time or late.
 *
 * <p>It is a plain object rather than a singleton, each with its own clock.
 */
public final class EffectScheduler {

    private static final Logger LOGGER = Logger.getLogger(EffectScheduler.class.getName());

    /**
     * One running effect. A run that is done returns {@code false} from
     * {@link #frame}; {@link #end()} undoes whatever {@link #frame} put in
     * the world.
     */
    public interface Run {

        /**
         * How many ticks it runs for before it is forcibly ended and
         * cleaned up. Bounds a motion that never signals done.
         */
        int duration();

        /**
         * Runs one tick.
         *
         * @param tick how many frames ran before this one: 0, 1, 2, ...
         * @return {@code true} to keep the run playing
         */
        boolean frame(int tick);

        /**
         * Ends and cleans up, called once whether it finishes, fails or is
         * cancelled.
         */
        void end();
    }

    private static final class Entry {
        private final Run run;
        /**
         * Counts the frames this entry has run. It is passed to frame before being bumped, so the
         * first frame sees 0.
         */
        private int tick;

        private Entry(Run run) {
            this.run = run;
        }
    }

    private final TickClock clock;
    private final List<Entry> runs = new ArrayList<>();
    /**
     * Only play checks this cap, so lowering it does not end runs already playing.
     */
    private int maxRunning;
    /** Stops the running clock; {@code null} when stopped. */
    private Runnable stopper;
    /**
     * The index the next tick starts from, rotated one step per tick, so
     * concurrent runs take turns going first.
     */
    private int offset;

    public EffectScheduler(TickClock clock, int maxRunning) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.maxRunning = Math.max(1, maxRunning);
    }

    /** Sets the cap on concurrent runs; a value below 1 becomes 1. */
    public void maxRunning(int max) {
        this.maxRunning = Math.max(1, max);
    }

    /**
     * Plays an effect, running its first frame at once.
     *
     * @param run the run to play
     * @return {@code true} when it ran or is now animating, {@code false}
     *         when the cap turned it away
     */
    public boolean play(Run run) {
        Objects.requireNonNull(run, "run");
        // A rejected run never has frame or end called.
        if (runs.size() >= maxRunning) {
            return false;
        }
        Entry entry = new Entry(run);
        // A run that is done after its first frame is cleaned up at once and never joins the list,
        // yet still counts as played.
        if (!step(entry)) {
            finish(entry);
            return true;
        }
        runs.add(entry);
        schedule();
        return true;
    }

    /**
     * Ends the runs a predicate selects, cleaning each up.
     *
     * @param which the runs to end; non-matching ones keep playing
     * @return the number ended
     */
    public int cancel(Predicate<Run> which) {
        int cancelled = 0;
        // Iterates a snapshot and rechecks membership, because an end call may itself cancel or
        // add runs.
        for (Entry entry : List.copyOf(runs)) {
            if (runs.contains(entry) && which.test(entry.run)) {
                runs.remove(entry);
                finish(entry);
                cancelled++;
            }
        }
        stopWhenIdle();
        return cancelled;
    }

    /** Ends and cleans every run and halts the driver. */
    public void stop() {
        cancel(run -> true);
        stopClock();
    }

    /** How many effects are currently running. */
    public int running() {
        return runs.size();
    }

    /** {@code true} while the driver is active. */
    public boolean ticking() {
        return stopper != null;
    }

    /** The active runs. */
    public List<Run> runs() {
        return runs.stream().map(entry -> entry.run).toList();
    }

    /** Advances every active run by one tick, ending the finished or broken. */
    public void tick() {
        // A snapshot keeps runs started or ended during this tick from disturbing the loop. Runs
        // added here have already had their first frame in play.
        List<Entry> order = List.copyOf(runs);
        int size = order.size();
        if (size > 0) {
            // For example, with 3 runs and offset 4, the order is 1, 2, 0, and offset becomes 2
            // for the next tick.
            int start = Math.floorMod(offset, size);
            for (int step = 0; step < size; step++) {
                Entry entry = order.get((start + step) % size);
                if (!runs.contains(entry)) {
                    continue; // cancelled during this tick
                }
                if (!step(entry)) {
                    runs.remove(entry);
                    finish(entry);
                }
            }
            offset = start + 1;
        }
        stopWhenIdle();
    }

    /**
     * Runs one frame of {@code entry} and bumps its tick. {@code true} while
     * it should keep playing.
     */
    private boolean step(Entry entry) {
        boolean alive;
        try {
            alive = entry.run.frame(entry.tick);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "A cosmetic effect failed and was stopped", e);
            alive = false;
        }
        // With duration 1, a run gets frame(0) in play and frame(1) on the next tick; tick then
        // reaches 2 and the run ends. Duration 0 allows only the first frame, so a run sees at
        // most duration + 1 frames.
        entry.tick++;
        return alive && entry.tick <= entry.run.duration();
    }

    private void finish(Entry entry) {
        try {
            entry.run.end();
        } catch (RuntimeException e) {
            // A failing cleanup is logged and swallowed, so the remaining runs are still finished.
            LOGGER.log(Level.WARNING, "A cosmetic effect could not clean up", e);
        }
    }

    private void schedule() {
        // Starts the clock only when it is not already running, and keeps the returned Runnable to
        // stop it later.
        if (stopper == null && !runs.isEmpty()) {
            stopper = clock.start(this::tick);
        }
    }

    private void stopWhenIdle() {
        if (runs.isEmpty()) {
            stopClock();
        }
    }

    private void stopClock() {
        Runnable current = stopper;
        // Clearing the field before calling the stopper means a re-entrant stop sees null, so the
        // stopper runs only once.
        stopper = null;
        if (current != null) {
            current.run();
        }
    }
}
