/*
 * Describes the outcome of one stat update. The key is normalised, and player and type are
 * required.
 */
package net.torvaren.api.stats;

import java.util.Objects;
import java.util.UUID;

/// The result of an update, what it left behind.
///
/// @param player   the player
/// @param key      the updated stat
/// @param type     how the update ran
/// @param previous the value before the update
/// @param value    the value after the update
/// @param weekly   the value this week
/// @param monthly  the value this month
public record StatChange(UUID player, String key, Type type, long previous, long value, long weekly, long monthly) {

    public StatChange {
        Objects.requireNonNull(player, "player");
        key = StatKeys.key(key);
        Objects.requireNonNull(type, "type");
    }

    /// How an update ran.
    public enum Type {
        /// A delta was added.
        INCREMENT,
        /// The value was replaced as sent.
        SET,
        /// A new best was offered.
        RECORD,
    }

    /// Whether the stat actually moved.
    public boolean changed() {
        // Only previous and value are compared, and weekly and monthly play no part, so previous 7
        // and value 7 reads as unchanged.
        return previous != value;
    }

}
