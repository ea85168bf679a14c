package net.torvaren.api.admin;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A newer release than the one running was found.
 *
 * @param update the release that was found
 */
public record UpdateAvailableEvent(UpdateInfo update) implements TorvarenEvent {
}
