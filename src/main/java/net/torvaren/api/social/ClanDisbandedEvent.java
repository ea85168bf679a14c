package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired after a clan was disbanded. Carries the snapshot at the moment of dissolution.
 */
public record ClanDisbandedEvent(Clan clan) implements TorvarenEvent {}
