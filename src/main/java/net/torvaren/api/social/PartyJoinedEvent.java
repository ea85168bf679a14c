package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Игрок вступил в группу. */
public record PartyJoinedEvent(Party party, UUID player) implements TorvarenEvent {
}
