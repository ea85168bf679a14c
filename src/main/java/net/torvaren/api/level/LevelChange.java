/*
 * Records the outcome of one level operation as before and after progress snapshots, plus the XP
 * delta and the reason. The helper methods work out how the level moved by comparing the levels of
 * the two snapshots.
 */
package net.torvaren.api.level;

import java.util.Objects;
import java.util.UUID;

/**
 * What a level change did to one player, together with the progress that resulted.
 *
 * @param player the player, by UUID
 * @param before progress before the change
 * @param after  progress after the change
 * @param xpAdded the signed XP change
 * @param reason  why, free text
 */
public record LevelChange(UUID player, LevelProgress before, LevelProgress after, long xpAdded, String reason) {

    public LevelChange {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(after, "after");
        // A null or blank reason becomes the generic plugin reason and any other reason is
        // stripped, through the same helper that LevelChangedEvent uses.
        reason = LevelService.reason(reason);
    }

    /** Whether the level moved at all, in either direction. */
    public boolean levelChanged() {
        return before.level() != after.level();
    }

    /** Whether the player climbed at least one level. */
    public boolean levelledUp() {
        return after.level() > before.level();
    }

    /** The signed number of levels gained, negative for a reduction. */
    public int levelsGained() {
        // Example: before at level 4 and after at level 2 gives -2; levelledUp is then false while
        // levelChanged is true.
        return after.level() - before.level();
    }
}
