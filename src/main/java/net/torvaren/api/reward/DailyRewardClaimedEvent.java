/*
 * Event that carries the player and the outcome of their daily reward claim.
 */
package net.torvaren.api.reward;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Die Tagesbelohnung wurde eingeloest. */
public record DailyRewardClaimedEvent(UUID player, DailyClaim claim) implements TorvarenEvent {

    /**
     * Both components are required, so every listener gets a non-null player and claim.
     */
    public DailyRewardClaimedEvent {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(claim, "claim");
    }
}
