package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after a friend request was sent to {@link #target}. */
public record FriendRequestEvent(UUID sender, UUID target) implements TorvarenEvent {}
