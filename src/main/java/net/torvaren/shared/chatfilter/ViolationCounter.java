/*
 * Tracks, per player and rule, the times and texts of recent hits and reports once the number of
 * hits inside the window reaches the threshold. record() prunes expired hits, adds the new one
 * and, on reaching the threshold, removes the counter and returns the count plus recent evidence,
 * so counting restarts from zero. All public methods are synchronized on the instance, because
 * they share one plain HashMap.
 */
package net.torvaren.shared.chatfilter;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Counts violations per player and rule, so that persistent offenders are escalated.
 *
 * <p>Every matched rule is counted individually, not every message: someone who posts
 * a link and a word in a single message triggers both counters, each once. Kept hits
 * are discarded once the window has passed.
 */
public final class ViolationCounter {

    /**
     * Up to twenty of the most recent matching hits are kept for the evidence.
     */
    private static final int MAX_EVIDENCE = 20;

    /**
     * Once the map grows beyond this size, expired counters are purged.
     */
    private static final int CLEANUP_SIZE = 5_000;

    /**
     * Keyed by player and rule; an entry leaves when it triggers, on reset, or in cleanup once no
     * hit is left.
     */
    private final Map<Key, Hits> counters = new HashMap<>();
    /**
     * All hit times come from this clock.
     */
    private final Clock clock;

    public ViolationCounter(Clock clock) {
        this.clock = clock;
    }

    /**
     * Counts a hit. {@link Optional#empty()} while the threshold has not been reached yet;
     * once reached, the state is reset and the evidence is returned.
     */
    public synchronized Optional<Trigger> record(UUID player, String rule, int threshold,
                                                 long windowMillis, String line) {
        long now = clock.millis();
        // Cleanup runs only once more than CLEANUP_SIZE counters exist, and drops only counters
        // with no hit left inside their window.
        if (counters.size() > CLEANUP_SIZE) {
            cleanup(now);
        }

        Key key = new Key(player, rule);
        Hits hits = counters.computeIfAbsent(key, k -> new Hits());
        // The latest window applies, also to hits kept under an older one.
        hits.window = windowMillis;
        // A hit expires when its time is at or before now - window; with a 600000 ms window and
        // now at 1000000, a hit at 400000 is dropped and one at 400001 is kept.
        prune(hits, now);
        hits.hits.addLast(new Hit(now, line == null ? "" : line));

        // A threshold of zero or below behaves like 1, so the first hit already triggers.
        if (hits.hits.size() < Math.max(1, threshold)) {
            return Optional.empty();
        }

        counters.remove(key);
        List<String> lines = hits.hits.stream().map(Hit::line).filter(text -> !text.isEmpty()).toList();
        List<String> tail = lines.subList(Math.max(0, lines.size() - MAX_EVIDENCE), lines.size());
        return Optional.of(new Trigger(hits.hits.size(), tail));
    }

    /**
     * Current count. Resets nothing.
     */
    public synchronized int count(UUID player, String rule) {
        Hits hits = counters.get(new Key(player, rule));
        if (hits == null) {
            return 0;
        }
        prune(hits, clock.millis());
        return hits.hits.size();
    }

    /**
     * Forgets all counters of this player.
     */
    public synchronized void reset(UUID player) {
        counters.keySet().removeIf(key -> key.player().equals(player));
    }

    private static void prune(Hits hits, long now) {
        // Hits are appended in time order, so expired ones sit at the head and pruning stops at
        // the first live hit.
        while (!hits.hits.isEmpty() && hits.hits.peekFirst().at() <= now - hits.window) {
            hits.hits.pollFirst();
        }
    }

    private void cleanup(long now) {
        counters.values().removeIf(hits -> {
            prune(hits, now);
            return hits.hits.isEmpty();
        });
    }

    /**
     * Returned once the threshold is reached; the counter has already been reset.
     */
    public record Trigger(int violations, List<String> evidence) {
        public Trigger {
            evidence = List.copyOf(evidence);
        }
    }

    private record Key(UUID player, String rule) {
    }

    private record Hit(long at, String line) {
    }

    private static final class Hits {
        private final Deque<Hit> hits = new ArrayDeque<>();
        /**
         * Window in milliseconds from the latest record() call; count() and cleanup() prune with
         * it too.
         */
        private long window;
    }
}
