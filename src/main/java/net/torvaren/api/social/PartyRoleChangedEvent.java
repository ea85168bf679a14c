package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Роль участника изменена. */
public record PartyRoleChangedEvent(Party party, UUID player, PartyRole previous, PartyRole current)
		implements TorvarenEvent {
}
