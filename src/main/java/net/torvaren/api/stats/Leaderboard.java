/*
 * Holds one ranked top list as an immutable value. The constructor normalises the key, turns a
 * null period id into an empty one and copies the entries. The readers then look entries up by
 * their list position.
 */
package net.torvaren.api.stats;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/// Top-list of one stat in one period, best first.
///
/// @param key       the ranked stat
/// @param period    the time window, `ALL_TIME` included
/// @param periodId  the backend's key for that window, empty when none is known
/// @param entries   ranked entries, the first is number one
/// @param updatedAt the time of the last update
public record Leaderboard(String key, StatPeriod period, String periodId, List<LeaderboardEntry> entries, long updatedAt) {

    public Leaderboard {
        key = StatKeys.key(key);
        Objects.requireNonNull(period, "period");
        periodId = periodId == null ? "" : periodId;
        // List.copyOf makes the list unmodifiable and throws on a null list or on null entries.
        entries = List.copyOf(entries);
    }

    /// The entry on a rank, [Optional#empty] when the list is shorter.
    public Optional<LeaderboardEntry> entry(int rank) {
        // The list position decides, not the entry's own rank field: rank 1 reads index 0, while 0
        // or anything past the size answers empty.
        return rank < 1 || rank > entries.size() ? Optional.empty() : Optional.of(entries.get(rank - 1));
    }

    /// Cuts down to the best `size`, the list itself when shorter.
    public Leaderboard limit(int size) {
        // A negative size, or one at least as large as the list, keeps this instance. limit(3) on
        // ten entries builds a new board from the first three, with the same update time.
        if (size < 0 || size >= entries.size()) {
            return this;
        }
        return new Leaderboard(key, period, periodId, entries.subList(0, size), updatedAt);
    }
}
