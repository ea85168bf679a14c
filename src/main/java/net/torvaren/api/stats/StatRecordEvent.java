/*
 * Reports that an offered record replaced the stored best and carries the old and the new value.
 * The key is normalised and the player is required.
 */
package net.torvaren.api.stats;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/// Posted when a record beat the stored best.
///
/// @param player   the player
/// @param key      the improved stat
/// @param previous the best stored before
/// @param value    the new best
public record StatRecordEvent(UUID player, String key, long previous, long value) implements TorvarenEvent {

    public StatRecordEvent {
        Objects.requireNonNull(player, "player");
        key = StatKeys.key(key);
    }

}
