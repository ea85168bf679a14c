package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after {@link #player} joined the clan. */
public record ClanMemberJoinedEvent(Clan clan, UUID player) implements TorvarenEvent {}
