package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/** Группа расформирована. */
public record PartyDisbandedEvent(Party party) implements TorvarenEvent {
}
