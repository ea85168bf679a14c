package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a friendship was added. */
public record FriendAddedEvent(UUID player, UUID friend) implements TorvarenEvent {}
