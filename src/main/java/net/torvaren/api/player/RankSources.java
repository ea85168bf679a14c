/*
 * Keeps a priority-ordered list of rank sources and asks them in turn for a player's rank display.
 * GLOBAL is one shared instance. register adds an entry, re-sorts the list highest priority first
 * and returns a subscription that removes that entry. rank walks the list and returns the first
 * known answer. The list is copy-on-write, so a lookup iterates a snapshot that registrations made
 * meanwhile do not disturb.
 */
package net.torvaren.api.player;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torvaren.api.event.Subscription;

/**
 * The ordered stack of {@link RankSource}s, consulted in priority order.
 */
public final class RankSources {

    private static final RankSources GLOBAL = new RankSources();

    private record Entry(RankSource source, int priority) {}

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    public static RankSources global() {
        return GLOBAL;
    }

    /** Registers {@code source} with the given priority. Higher priorities are consulted first. */
    public Subscription register(RankSource source, int priority) {
        Entry entry = new Entry(Objects.requireNonNull(source, "source"), priority);
        entries.add(entry);
        // The sort is stable, so sources with equal priority keep their registration order;
        // priorities 0, 5, 0 end up as 5, then the two 0s in the order they were added.
        entries.sort(Comparator.comparingInt(Entry::priority).reversed());
        return () -> entries.remove(entry);
    }

    public Subscription register(RankSource source) {
        return register(source, 0);
    }

    /** Whether any rank source is registered at all. */
    public boolean any() {
        return !entries.isEmpty();
    }

    /**
     * Asks every source highest-priority-first and answers the first <em>known</em> answer. A source
     * that answers null, empty or an unknown rank — or throws — is skipped.
     */
    public Optional<RankDisplay> rank(UUID player) {
        for (Entry entry : entries) {
            try {
                Optional<RankDisplay> answer = entry.source().rank(player);
                if (answer != null && answer.isPresent() && answer.get().known()) {
                    return answer;
                }
            } catch (RuntimeException ignored) {
                // A broken source is skipped.
            }
        }
        return Optional.empty();
    }
}
