package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a clan changed its name and tag. */
public record ClanRenamedEvent(Clan clan, String previousName, String previousTag) implements TorvarenEvent {}
