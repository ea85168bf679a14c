/*
 * Runs one repeating Bukkit task that draws particle cosmetics for wearers and for timed previews
 * shown to a single viewer, and cancels that task once neither is left. wear and preview start the
 * task through schedule, while forget and every run stop it through stopWhenIdle. Each run
 * advances the tick count by the interval, paints wearers in a rotating order under a shared
 * particle budget, and then paints any previews that are due. A wearer gets the trail while moving
 * and the aura otherwise, judged against the position stored on the previous run.
 */
package net.torvaren.core.cosmetics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.torvaren.api.cosmetics.Cosmetic;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class ParticleTicker {

    // Returned by the painter to stop this run and resume from the same wearer on the next one.
    static final int DEFERRED = -1;

    // Squared distance between two runs above which a wearer counts as moving.
    private static final double MOVE_SQUARED = 0.0004D;

    private final Plugin plugin;
    private final Painter painter;

    interface Painter {

        /**
         * The caller subtracts a positive return from the run's budget, stops the run on DEFERRED,
         * and ignores zero and other negatives; budget is Integer.MAX_VALUE for the first wearer
         * that paints.
         */
        int paint(Player player, Cosmetic cosmetic, long tick, boolean moving, int budget);

        /**
         * Returns the number of ticks to wait before this preview is drawn again; negatives count
         * as 0, so the preview is drawn again on the next run.
         */
        int preview(Player viewer, Cosmetic cosmetic, Location anchor, long tick);
    }

    /**
     * At least one of the two is non-null, because wear forgets a player who has neither.
     */
    private record Worn(Cosmetic trail, Cosmetic aura) {
    }

    private static final class Preview {

        private final UUID viewer;
        private final Cosmetic cosmetic;
        private final Location anchor;
        /**
         * Wall-clock milliseconds, unlike next, which counts ticks.
         */
        private final long until;

        /**
         * Tick at which the preview is next due; it starts at 0, so the first run draws it.
         */
        private long next;

        private Preview(UUID viewer, Cosmetic cosmetic, Location anchor, long until) {
            this.viewer = viewer;
            this.cosmetic = cosmetic;
            this.anchor = anchor;
            this.until = until;
        }
    }

    /**
     * Insertion order fixes the rotation order, and re-wearing keeps a player's place because put
     * on an existing key does not reorder a LinkedHashMap.
     */
    private final Map<UUID, Worn> worn = new LinkedHashMap<>();
    /**
     * Last seen x, y, z per wearer, compared on the next run to decide moving.
     */
    private final Map<UUID, double[]> positions = new HashMap<>();
    private final List<Preview> previews = new ArrayList<>();

    private BukkitTask task;
    private int interval;
    private int budget;
    /**
     * Sum of intervals over all runs; stop does not reset it.
     */
    private long tick;
    /**
     * Index where the next run starts; it may grow past the wearer count because it is reduced
     * with floorMod when used.
     */
    private int offset;

    ParticleTicker(Plugin plugin, Painter painter, int interval, int budget) {
        this.plugin = plugin;
        this.painter = painter;
        this.interval = Math.max(1, interval);
        this.budget = Math.max(1, budget);
    }

    void configure(int interval, int budget) {
        this.budget = Math.max(1, budget);
        int wanted = Math.max(1, interval);
        // The budget takes effect at once, but the period is fixed when the timer is created, so a
        // running task is only replaced when the interval changes.
        if (wanted == this.interval) {
            return;
        }
        this.interval = wanted;
        if (task != null) {
            task.cancel();
            task = null;
            schedule();
        }
    }

    void wear(UUID player, Cosmetic trail, Cosmetic aura) {
        if (trail == null && aura == null) {
            forget(player);
            return;
        }
        worn.put(player, new Worn(trail, aura));
        schedule();
    }

    void forget(UUID player) {
        worn.remove(player);
        positions.remove(player);
        previews.removeIf(preview -> preview.viewer.equals(player));
        stopWhenIdle();
    }

    void preview(UUID viewer, Cosmetic cosmetic, Location anchor, int seconds) {
        // One preview per viewer: a new one replaces the old.
        previews.removeIf(preview -> preview.viewer.equals(viewer));

        previews.add(new Preview(
                viewer, cosmetic, anchor.clone(), System.currentTimeMillis() + seconds * 1000L));
        schedule();
    }

    boolean running() {
        return task != null;
    }

    int wearers() {
        return worn.size();
    }

    void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        worn.clear();
        positions.clear();
        previews.clear();
    }

    private void schedule() {
        // Bukkit refuses to schedule tasks for a disabled plugin.
        if (task != null || !plugin.isEnabled()) {
            return;
        }
        if (worn.isEmpty() && previews.isEmpty()) {
            return;
        }
        // The first run comes one tick later, then one every interval ticks.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::run, 1L, interval);
    }

    private void stopWhenIdle() {
        if (task != null && worn.isEmpty() && previews.isEmpty()) {
            task.cancel();
            task = null;
        }
    }

    private void run() {
        tick += interval;
        paintWearers();
        paintPreviews();
        stopWhenIdle();
    }

    private void paintWearers() {
        // Copied because offline wearers are removed from worn during the loop.
        List<UUID> order = new ArrayList<>(worn.keySet());
        int size = order.size();
        if (size == 0) {
            return;
        }
        // Rotate the starting wearer each run so the budget is shared fairly.
        int start = Math.floorMod(offset, size);
        int remaining = budget;
        boolean painted = false;
        int stoppedAt = -1;
        for (int step = 0; step < size; step++) {
            UUID id = order.get((start + step) % size);
            Player player = plugin.getServer().getPlayer(id);
            if (player == null) {
                worn.remove(id);
                positions.remove(id);
                continue;
            }
            Worn entry = worn.get(id);
            boolean moving = moved(id, player.getLocation());
            // Example: a still wearer with a trail but no aura gets null here and is skipped.
            Cosmetic cosmetic = moving && entry.trail() != null ? entry.trail() : entry.aura();
            if (cosmetic == null) {
                continue;
            }
            // The first wearer that paints anything is never limited by the budget.
            int used = painter.paint(player, cosmetic, tick, moving, painted ? remaining : Integer.MAX_VALUE);
            if (used == DEFERRED) {
                stoppedAt = (start + step) % size;
                break;
            }
            if (used > 0) {
                painted = true;
                // Once remaining reaches 0, every later wearer is offered a budget of 0.
                remaining = Math.max(0, remaining - used);
            }
        }
        // Example: with 4 wearers and start 1, a deferral at step 2 gives 3, so that wearer is
        // tried first next time; a full pass gives 2.
        offset = stoppedAt >= 0 ? stoppedAt : start + 1;
    }

    private void paintPreviews() {
        long now = System.currentTimeMillis();
        Iterator<Preview> iterator = previews.iterator();
        while (iterator.hasNext()) {
            Preview preview = iterator.next();
            Player viewer = plugin.getServer().getPlayer(preview.viewer);
            // A preview ends when its viewer is offline, when its time is up, or when the viewer
            // is in another world than the anchor.
            if (viewer == null
                    || now > preview.until
                    || !viewer.getWorld().equals(preview.anchor.getWorld())) {
                iterator.remove();
                continue;
            }
            if (tick < preview.next) {
                continue;
            }
            preview.next = tick + Math.max(0, painter.preview(viewer, preview.cosmetic, preview.anchor, tick));
        }
    }

    /**
     * Always stores the new position, and a first sighting counts as still; the threshold is a
     * distance of 0.02, so a step of 0.03 on x gives 0.0009 and counts as moving.
     */
    private boolean moved(UUID id, Location location) {
        double[] now = {location.getX(), location.getY(), location.getZ()};
        double[] before = positions.put(id, now);
        if (before == null) {
            return false;
        }
        double dx = now[0] - before[0];
        double dy = now[1] - before[1];
        double dz = now[2] - before[2];
        return dx * dx + dy * dy + dz * dz > MOVE_SQUARED;
    }
}
