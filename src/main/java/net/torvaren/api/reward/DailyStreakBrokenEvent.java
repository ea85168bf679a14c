/*
 * Event reporting a lost streak, with its length and the number of missed days.
 */
package net.torvaren.api.reward;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Eine Serie ist verfallen. */
public record DailyStreakBrokenEvent(UUID player, int lostStreak, int missedDays)
        implements TorvarenEvent {

    /**
     * Only player is checked; the two counts are not validated.
     */
    public DailyStreakBrokenEvent {
        Objects.requireNonNull(player, "player");
    }
}
