/*
 * Snapshot of one player's daily reward state: current and best streak, claim count, claim times
 * and next reset.
 */
package net.torvaren.api.reward;

import java.util.Objects;
import java.util.UUID;

/** Der Stand der Tagesbelohnung eines Spielers. */
public record DailyStatus(
        UUID player,
        int streak,
        int bestStreak,
        long claims,
        boolean claimable,
        long lastClaim,
        long nextReset,
        // die Serie die der naechste Tag setzen wuerde, Reset eingerechnet
        int nextStreak) {

    /**
     * Only player is checked; the counts and timestamps are taken as given.
     */
    public DailyStatus {
        Objects.requireNonNull(player, "player");
    }
}
