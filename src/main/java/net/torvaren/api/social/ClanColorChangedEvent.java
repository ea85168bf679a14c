package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a clan's cosmetic tag colour changed. */
public record ClanColorChangedEvent(Clan clan, String previous) implements TorvarenEvent {}
