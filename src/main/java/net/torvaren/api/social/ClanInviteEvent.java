package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a player was invited to a clan. */
public record ClanInviteEvent(Clan clan, UUID inviter, UUID target) implements TorvarenEvent {}
