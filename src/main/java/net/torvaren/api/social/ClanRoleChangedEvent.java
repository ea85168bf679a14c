package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a member's clan role changed. */
public record ClanRoleChangedEvent(Clan clan, UUID player, ClanRole previous, ClanRole current)
        implements TorvarenEvent {}
