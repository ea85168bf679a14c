/*
 * Holds a player's stats as three maps, one per period, each copied into an unmodifiable map on
 * construction. Readers pick a map by period and look up a normalised key, falling back to zero.
 * has, keys and isEmpty look at the all-time map only.
 */
package net.torvaren.api.stats;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/// All of a player's stats, every period at once.
///
/// A stat without a value reads as zero.
///
/// @param player  the player
/// @param name    the player's name, empty if none is known
/// @param allTime stat key to all-time value
/// @param weekly  stat key to this week's value
/// @param monthly stat key to this month's value
public record PlayerStats(UUID player, String name, Map<String, Long> allTime, Map<String, Long> weekly, Map<String, Long> monthly) {

    public PlayerStats {
        Objects.requireNonNull(player, "player");
        name = name == null ? "" : name;
        allTime = copy(allTime);
        weekly = copy(weekly);
        monthly = copy(monthly);
    }

    /// A value-object with nothing recorded yet.
    public static PlayerStats empty(UUID player, String name) {
        return new PlayerStats(player, name, Map.of(), Map.of(), Map.of());
    }

    /// The values of one period, keyed by stat.
    public Map<String, Long> values(StatPeriod period) {
        // The switch covers every period, and a null period throws NullPointerException.
        return switch (period) {
            case ALL_TIME -> allTime;
            case WEEKLY -> weekly;
            case MONTHLY -> monthly;
        };
    }

    /// One stat's value in one period, zero when there is none.
    ///
    /// @throws IllegalArgumentException when the key is malformed
    public long value(String key, StatPeriod period) {
        // Only the lookup key is normalised and the stored keys are taken as given, so a value
        // filed under an uppercase key is not found and reads as 0.
        return values(period).getOrDefault(StatKeys.key(key), 0L);
    }

    /// One stat's all-time value, shorthand of [#value(String, StatPeriod)].
    ///
    /// @throws IllegalArgumentException when the key is malformed
    public long value(String key) {
        return value(key, StatPeriod.ALL_TIME);
    }

    /// Whether there is an all-time value of this stat.
    ///
    /// @throws IllegalArgumentException when the key is malformed
    public boolean has(String key) {
        return allTime.containsKey(StatKeys.key(key));
    }

    /// The keys with an all-time value, sorted.
    public Set<String> keys() {
        // A TreeSet sorts the keys alphabetically, so "bruch.kills" comes before "bruch.wins", in
        // a new set on each call.
        return Collections.unmodifiableSet(new TreeSet<>(allTime.keySet()));
    }

    /// Whether the player has no all-time stat yet.
    public boolean isEmpty() {
        return allTime.isEmpty();
    }

    private static Map<String, Long> copy(Map<String, Long> values) {
        // Null and empty maps share the immutable empty map. Others are copied in their insertion
        // order and wrapped read-only, so later changes to the caller's map do not show here.
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

}
