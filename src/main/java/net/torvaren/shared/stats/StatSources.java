/*
 * Static helpers that turn per-game stat reads into player stats and write plans, and tidy
 * leaderboard lists. Read normalizes its three maps when built, so every key carries the game
 * prefix. merge layers reads over a base PlayerStats. changes compares non-ranked reads with
 * stored stats and builds a Plan that holds only the values that differ. entries caps and numbers
 * a given leaderboard, and named swaps in shown names, falling back to a short player id.
 */
package net.torvaren.shared.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.stats.LeaderboardEntry;
import net.torvaren.api.stats.PlayerStats;
import net.torvaren.api.stats.StatKeys;

public final class StatSources {
    public record Read(
            String game,
            boolean ranked,
            Map<String, Long> all,
            Map<String, Long> weekly,
            Map<String, Long> monthly
    ) {
        /**
         * Normalizing here means every Read holds non-null maps keyed by game-prefixed keys, so
         * merge and changes can look keys up directly in stored stats.
         */
        public Read {
            game = StatKeys.gameId(game);
            all = normalize(game, all);
            weekly = normalize(game, weekly);
            monthly = normalize(game, monthly);
        }

        public boolean empty() {
            return all.isEmpty() && weekly.isEmpty() && monthly.isEmpty();
        }
    }

    public record Plan(Map<String, Long> all, Map<String, Long> weekly, Map<String, Long> monthly) {
        public Plan {
            all = Collections.unmodifiableMap(new LinkedHashMap<>(all));
            weekly = Collections.unmodifiableMap(new LinkedHashMap<>(weekly));
            monthly = Collections.unmodifiableMap(new LinkedHashMap<>(monthly));
        }

        public boolean empty() {
            return all.isEmpty() && weekly.isEmpty() && monthly.isEmpty();
        }
    }

    private StatSources() {
        throw new AssertionError();
    }

    /**
     * Entries with a null key, a null value or a key StatKeys.valid rejects are dropped. A
     * normalized key whose StatKeys.game part already equals the game id is kept as is; any other
     * key gets the id and a dot in front, and is checked again before it is kept. Null or empty
     * input gives an empty map.
     */
    public static Map<String, Long> normalize(String game, Map<String, Long> values) {
        if (values == null || values.isEmpty()) return Map.of();
        String id = StatKeys.gameId(game);
        Map<String, Long> clean = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (key == null || value == null || !StatKeys.valid(key)) return;
            String normalized = StatKeys.key(key);
            String full = StatKeys.game(normalized).equals(id) ? normalized : id + '.' + normalized;
            if (StatKeys.valid(full)) clean.put(full, value);
        });
        return Collections.unmodifiableMap(clean);
    }

    /**
     * putAll overwrites, so when two reads share a key the later read in the list decides its
     * value; an empty list returns base itself.
     */
    public static PlayerStats merge(PlayerStats base, List<Read> reads) {
        if (reads.isEmpty()) return base;
        Map<String, Long> all = new LinkedHashMap<>(base.allTime());
        Map<String, Long> weekly = new LinkedHashMap<>(base.weekly());
        Map<String, Long> monthly = new LinkedHashMap<>(base.monthly());
        for (Read read : reads) {
            all.putAll(read.all());
            weekly.putAll(read.weekly());
            monthly.putAll(read.monthly());
        }
        return new PlayerStats(base.player(), base.name(), all, weekly, monthly);
    }

    /**
     * An all-time key goes into the plan when its value, or a period value present in the read,
     * differs from the stored one. Its period values are then copied with it, so a plan row
     * carries all three together.
     */
    public static Plan changes(PlayerStats stored, List<Read> reads) {
        Map<String, Long> all = new LinkedHashMap<>();
        Map<String, Long> weekly = new LinkedHashMap<>();
        Map<String, Long> monthly = new LinkedHashMap<>();
        for (Read read : reads) {
            if (read.ranked()) continue;
            read.all().forEach((key, value) -> {
                boolean changed = !Objects.equals(stored.allTime().get(key), value)
                        || differs(read.weekly(), stored.weekly(), key)
                        || differs(read.monthly(), stored.monthly(), key);
                if (!changed) return;
                all.put(key, value);
                if (read.weekly().containsKey(key)) weekly.put(key, read.weekly().get(key));
                if (read.monthly().containsKey(key)) monthly.put(key, read.monthly().get(key));
            });
            // Only period keys missing from the read's all-time map are compared here, since the
            // loop above already handled the rest.
            read.weekly().forEach((key, value) -> {
                if (read.all().containsKey(key)) return;
                if (!Objects.equals(stored.weekly().get(key), value)) weekly.put(key, value);
            });
            read.monthly().forEach((key, value) -> {
                if (read.all().containsKey(key)) return;
                if (!Objects.equals(stored.monthly().get(key), value)) monthly.put(key, value);
            });
        }
        return new Plan(all, weekly, monthly);
    }

    /**
     * Null entries are skipped and don't count toward size, and a negative size gives an empty
     * list. A rank of zero or less becomes the entry's position in the result, so the third kept
     * entry gets rank 3.
     */
    public static List<LeaderboardEntry> entries(List<LeaderboardEntry> given, int size) {
        if (given == null || given.isEmpty()) return List.of();
        List<LeaderboardEntry> entries = new ArrayList<>();
        for (LeaderboardEntry entry : given) {
            if (entry == null) continue;
            if (entries.size() >= Math.max(0, size)) break;
            int rank = entry.rank() > 0 ? entry.rank() : entries.size() + 1;
            entries.add(new LeaderboardEntry(rank, entry.player(), entry.name(), entry.value()));
        }
        return List.copyOf(entries);
    }

    public static List<LeaderboardEntry> named(List<LeaderboardEntry> entries, Map<UUID, String> shown) {
        List<LeaderboardEntry> named = new ArrayList<>(entries.size());
        for (LeaderboardEntry entry : entries) {
            String name = shown == null ? entry.name() : shown.getOrDefault(entry.player(), entry.name());
            if (name.isBlank()) name = entry.player().toString().substring(0, 8);
            named.add(new LeaderboardEntry(entry.rank(), entry.player(), name, entry.value()));
        }
        return List.copyOf(named);
    }

    /**
     * A key absent from the read map never counts as a difference, so a missing period value
     * leaves the stored one alone.
     */
    private static boolean differs(Map<String, Long> read, Map<String, Long> stored, String key) {
        return read.containsKey(key) && !Objects.equals(stored.get(key), read.get(key));
    }
}
