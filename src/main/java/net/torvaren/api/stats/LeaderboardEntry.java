/*
 * Holds one ranked place. The constructor rejects a null player and turns a null name into an
 * empty one, but leaves rank and value unchecked.
 */
package net.torvaren.api.stats;

import java.util.Objects;
import java.util.UUID;

/// One place of a [Leaderboard].
///
/// @param rank   the place, starting at one
/// @param player the player
/// @param name   the player's name, empty when none is known
/// @param value  the stat's raw value
public record LeaderboardEntry(int rank, UUID player, String name, long value) {

    public LeaderboardEntry {
        Objects.requireNonNull(player, "player");
        name = name == null ? "" : name;
    }

}
