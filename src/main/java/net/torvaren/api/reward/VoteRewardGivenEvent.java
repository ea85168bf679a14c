/*
 * Event reporting that a vote's reward was paid to a player.
 */
package net.torvaren.api.reward;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Die Belohnung dieses Votes ist ausgezahlt. */
public record VoteRewardGivenEvent(UUID player, Vote vote) implements TorvarenEvent {

    /**
     * player is required here, although the vote's own player field may be null.
     */
    public VoteRewardGivenEvent {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(vote, "vote");
    }
}
