/*
 * Defines the stats backend that connectors and GUIs talk to. Updates and reads of player values
 * return futures, while cached lookups answer at once. Registries hold stat definitions, game
 * definitions and value sources, each handing back a Subscription. The default methods build on
 * the abstract ones: they turn a single-stat read into a full stats fetch and format values
 * through the stat's definition.
 */
package net.torvaren.api.stats;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.event.Subscription;

/// Stats of players and the top lists built from them.
///
/// A stat is recorded under a key, see [StatKeys], all-time and summed per
/// week and month.
public interface StatsService {

    /// Raises a stat by an amount.
    ///
    /// @param player the player's id
    /// @param key    the stat, see [StatKeys#valid(String)]
    /// @param amount the delta
    CompletableFuture<StatChange> increment(UUID player, String key, long amount);

    /// Raises a stat by one, shorthand of [#increment(UUID, String, long)].
    default CompletableFuture<StatChange> increment(UUID player, String key) {
        // The int 1 widens to long, so this calls the three-argument increment and not itself.
        return increment(player, key, 1);
    }

    /// Sets a stat to a value as given, the earlier value is replaced.
    ///
    /// @param player the player's id
    /// @param key    the stat, see [StatKeys#valid(String)]
    /// @param value  the new value
    CompletableFuture<StatChange> set(UUID player, String key, long value);

    /// Offers a new best.
    ///
    /// @param player the player's id
    /// @param key    the stat, see [StatKeys#valid(String)]
    /// @param value  the offered best
    CompletableFuture<StatChange> record(UUID player, String key, long value);

    /// All of the player's stats, every period at once.
    CompletableFuture<PlayerStats> stats(UUID player);

    /// Reads one stat in one period from [#stats(UUID)], a stat without a
    /// value reads as `0`.
    ///
    /// @param key    the stat, see [StatKeys#valid(String)]
    /// @param period the time window
    /// @throws IllegalArgumentException when the key is malformed
    default CompletableFuture<Long> value(UUID player, String key, StatPeriod period) {
        // Normalising before the fetch makes a malformed key throw at once, on the caller's
        // thread, instead of failing the returned future.
        String normalized = StatKeys.key(key);
        // Fetches every period of the player even though only one value is read, and a stat the
        // player lacks reads 0 through PlayerStats.value.
        return stats(player).thenApply(found -> found.value(normalized, period));
    }

    /// The cached stats of a player, empty if there are none.
    Optional<PlayerStats> cached(UUID player);

    /// The top list of a stat in a period, best first.
    ///
    /// @param key    the ranked stat
    /// @param period the time window, [StatPeriod#ALL_TIME] included
    /// @param size   the desired number of entries
    CompletableFuture<Leaderboard> top(String key, StatPeriod period, int size);

    /// The cached top list, empty if there is none.
    Optional<Leaderboard> cachedTop(String key, StatPeriod period);

    /// The position of a player in a top list, one is the best, empty when the
    /// player is not ranked.
    ///
    /// @param player the player
    /// @param key    the ranked stat
    /// @param period the time window
    CompletableFuture<OptionalInt> rank(UUID player, String key, StatPeriod period);

    /// The cached position of a player in a top list.
    ///
    /// @param player the player
    /// @param key    the ranked stat
    /// @param period the time window
    OptionalInt cachedRank(UUID player, String key, StatPeriod period);

    /// The periods the backend serves.
    Set<StatPeriod> periods();

    /// The key the backend knows a period under.
    String periodId(StatPeriod period);

    /// The definition of a stat.
    StatDefinition definition(String key);

    /// All registered definitions.
    List<StatDefinition> definitions();

    /// Registers the display data of a stat.
    ///
    /// @param definition the stat description
    Subscription define(StatDefinition definition);

    /// The definition of one game.
    StatGame game(String id);

    /// All registered game definitions.
    List<StatGame> games();

    /// Registers the display data of a game section.
    Subscription defineGame(StatGame game);

    /// Registers a connector's source of existing values.
    Subscription registerSource(StatSource source);

    /// The registered source of a game, empty if none is registered.
    Optional<StatSource> source(String game);

    /// Turns a raw value into text with the [StatFormat] of the stat's
    /// definition.
    ///
    /// @param key    the stat, see [StatKeys#valid(String)]
    /// @param value  the raw value
    /// @param locale the locale of the separators
    default String format(String key, long value, Locale locale) {
        // The format comes from definition(key). A null locale falls back to Locale.ROOT inside
        // StatFormat.format, and the value itself is never changed.
        return definition(key).format().format(value, locale);
    }

}
