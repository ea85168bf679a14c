/*
 * Event carrying a player's level before and after a change, with the reason normalized through
 * LevelService.reason; the helpers compare the two levels.
 */
package net.torvaren.api.level;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player's level moved, whether they climbed or were set back.
 *
 * @param player        who levelled, by UUID
 * @param previousLevel the level before the change
 * @param level         the level after it
 * @param reason        why, free text
 */
public record LevelChangedEvent(UUID player, int previousLevel, int level, String reason)
        implements TorvarenEvent {

    public LevelChangedEvent {
        Objects.requireNonNull(player, "player");
        // A null or blank reason is replaced by the plugin reason, so listeners never see null.
        reason = LevelService.reason(reason);
    }

    /** Whether the player climbed rather than dropped. */
    public boolean levelledUp() {
        // Equal levels give false here, just as a drop does.
        return level > previousLevel;
    }

    /** The signed number of levels gained, negative for a reduction. */
    public int difference() {
        return level - previousLevel;
    }
}
