package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a friendship was removed. */
public record FriendRemovedEvent(UUID player, UUID friend) implements TorvarenEvent {}
