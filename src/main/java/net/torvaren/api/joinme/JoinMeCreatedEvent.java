package net.torvaren.api.joinme;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired after a new Join-Me spot has been created. Informational; the event
 * carries the final snapshot.
 */
public record JoinMeCreatedEvent(JoinMe joinMe) implements TorvarenEvent {
}
