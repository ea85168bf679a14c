package net.torvaren.api.profile;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired when a {@link PlayerProfile} is loaded.
 *
 * @param profile the loaded profile.
 * @param created {@code true} if the profile was newly created.
 */
public record ProfileLoadedEvent(PlayerProfile profile, boolean created) implements TorvarenEvent {}
