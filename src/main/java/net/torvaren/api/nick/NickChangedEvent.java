package net.torvaren.api.nick;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Somebody's shown name changed.
 *
 * @param player who changed the name
 * @param realName the player's actual, registered name, without nick
 * @param previousName the shown name before the change
 * @param currentName the shown name after the change
 * @param nicked true while a nick is active, false when the player wears his real name again
 */
public record NickChangedEvent(UUID player, String realName, String previousName,
        String currentName, boolean nicked) implements TorvarenEvent {
}
