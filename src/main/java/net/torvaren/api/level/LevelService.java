/*
 * Contract of the level backend. It offers a synchronous read of already known progress through
 * progress, an asynchronous lookup through find, and three asynchronous changes that each resolve
 * to a LevelChange with before and after snapshots. The static reason helper is the one place that
 * normalizes free-text reasons, and LevelChange and LevelChangedEvent apply it again.
 * Implementations are published through LevelApi and can be reached only while registered.
 */
package net.torvaren.api.level;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Reads and changes level XP and the levels it builds.
 *
 * <p>It is registered into {@link LevelApi}.
 */
public interface LevelService {

    /** The reason for a change made with no more specific reason. */
    String REASON_PLUGIN = "plugin";

    /** The reason for a change made by a command. */
    String REASON_COMMAND = "command";

    /** Resolves a reason, substituting the generic one for a null or blank one. */
    static String reason(String reason) {
        // Null or whitespace-only text yields REASON_PLUGIN; anything else is returned stripped,
        // so "  vote " becomes "vote". Applying it a second time, as the records do, leaves the
        // value unchanged.
        return reason == null || reason.isBlank() ? REASON_PLUGIN : reason.strip();
    }

    /** The XP one level costs. */
    default long requirement(int level) {
        // Defaults to the fixed formula in LevelProgress. An implementation may override this, but
        // LevelProgress.of keeps using the static formula, so the two can disagree.
        return LevelProgress.requirement(level);
    }

    /**
     * The already known progress of a player, if any.
     */
    Optional<LevelProgress> progress(UUID player);

    /**
     * Looks up the progress of a player.
     */
    CompletableFuture<Optional<LevelProgress>> find(UUID player);

    /**
     * Adds XP to a player, resolving to how their level shifted.
     *
     * @param player who changes, by UUID
     * @param amount the XP to add
     * @param reason why, free text
     */
    CompletableFuture<LevelChange> addXp(UUID player, long amount, String reason);

    /** {@link #addXp(UUID, long, String)} with the generic {@linkplain #REASON_PLUGIN reason}. */
    default CompletableFuture<LevelChange> addXp(UUID player, long amount) {
        // Convenience overload; implementations only need to supply the three-argument form.
        return addXp(player, amount, REASON_PLUGIN);
    }

    /**
     * Sets a player's level directly.
     *
     * @param player who changes, by UUID
     * @param level  the level to set
     * @param reason why, free text
     */
    CompletableFuture<LevelChange> setLevel(UUID player, int level, String reason);

    /**
     * Adds whole levels to a player.
     *
     * @param player who changes, by UUID
     * @param levels the number of levels to add
     * @param reason why, free text
     */
    CompletableFuture<LevelChange> addLevels(UUID player, int levels, String reason);
}
