/*
 * Event carrying a newly arrived vote; the constructor rejects a null vote.
 */
package net.torvaren.api.reward;

import java.util.Objects;

import net.torvaren.api.event.TorvarenEvent;

/** Ein neuer Vote ist da. */
public record VoteReceivedEvent(Vote vote) implements TorvarenEvent {

    public VoteReceivedEvent {
        Objects.requireNonNull(vote, "vote");
    }
}
