package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a clan was founded. */
public record ClanCreatedEvent(Clan clan) implements TorvarenEvent {}
