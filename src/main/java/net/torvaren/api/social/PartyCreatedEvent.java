package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/** Группа создана. */
public record PartyCreatedEvent(Party party) implements TorvarenEvent {
}
