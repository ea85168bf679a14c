package net.torvaren.api.profile;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired when a {@link PlayerProfile} is unloaded.
 */
public record ProfileUnloadedEvent(PlayerProfile profile) implements TorvarenEvent {}
