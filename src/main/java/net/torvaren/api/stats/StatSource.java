/*
 * Lets a connector supply stat values it already stores, per player, and optionally per period or
 * as top lists. Only game and the all-time values must be implemented. The defaults report
 * ALL_TIME as the single period, answer other periods with an empty map and offer no top lists.
 */
package net.torvaren.api.stats;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/// A connector's access to stat values it already keeps on its own side.
///
/// Sources are registered with [StatsService#registerSource(StatSource)].
public interface StatSource {

    /// The game the values are read for, see [StatKeys#gameId(String)].
    String game();

    /// The all-time values of a player, keyed by stat.
    CompletableFuture<Map<String, Long>> values(UUID player);

    /// Which windows this source can deliver values for, only
    /// [StatPeriod#ALL_TIME] by default.
    default Set<StatPeriod> periods() {
        return Set.of(StatPeriod.ALL_TIME);
    }

    /// The values of one window, keyed by stat.  By default only
    /// [StatPeriod#ALL_TIME] has values, every other window answers an empty
    /// map.
    default CompletableFuture<Map<String, Long>> values(UUID player, StatPeriod period) {
        // Other periods complete at once with an empty map instead of calling values(UUID), which
        // matches the default periods().
        return period == StatPeriod.ALL_TIME ? values(player) : CompletableFuture.completedFuture(Map.of());
    }

    /// Whether [#top(String, StatPeriod, int)] can deliver leaderboards, false
    /// by default.
    default boolean topLists() {
        return false;
    }

    /// The top list of one key and window, empty by default.
    default CompletableFuture<List<LeaderboardEntry>> top(String key, StatPeriod period, int size) {
        return CompletableFuture.completedFuture(List.of());
    }

    /// Builds a source from a function.
    ///
    /// @param game   the game id the values belong to
    /// @param values the function reading one player
    static StatSource of(String game, Function<UUID, CompletableFuture<Map<String, Long>>> values) {
        // The game id is checked and normalised once, at build time, so a malformed one throws
        // here rather than on each call.
        String id = StatKeys.gameId(game);
        Objects.requireNonNull(values, "values");
        // Only the two abstract methods are overridden, so the defaults stay in place: all-time
        // values only and no top lists.
        return new StatSource() {

            @Override
            public String game() {
                return id;
            }

            @Override
            public CompletableFuture<Map<String, Long>> values(UUID player) {
                return values.apply(player);
            }

        };
    }

}
