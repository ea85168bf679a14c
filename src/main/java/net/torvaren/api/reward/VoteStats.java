/*
 * Snapshot of one player's vote totals, streaks, last vote time and open votes.
 */
package net.torvaren.api.reward;

import java.util.Objects;
import java.util.UUID;

/**
 * Die Vote Statistik eines Spielers.
 *
 * @param total       wie oft er gevotet hat.
 * @param streak       die aktuelle Serie.
 * @param bestStreak die beste Serie.
 * @param lastVote    wann zuletzt.
 * @param pending    wie viele Votes noch offen sind.
 */
public record VoteStats(
        UUID player,
        long total,
        int streak,
        int bestStreak,
        long lastVote,
        int pending) {

    public VoteStats {
        Objects.requireNonNull(player, "player");
    }

    /** Eine leere Statistik. */
    public static VoteStats none(UUID player) {
        // All counts and lastVote are zero; the constructor still requires the player.
        return new VoteStats(player, 0, 0, 0, 0, 0);
    }
}
