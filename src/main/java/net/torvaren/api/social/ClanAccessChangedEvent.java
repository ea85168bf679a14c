package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a clan's access mode changed. */
public record ClanAccessChangedEvent(Clan clan, ClanAccess previous) implements TorvarenEvent {}
