package net.torvaren.api.admin;

import net.torvaren.api.event.TorvarenEvent;

/**
 * The configuration was re-read.
 *
 * @param result which parts were reloaded and which failed
 * @param actor  who issued it
 */
public record TorvarenReloadedEvent(ReloadResult result, String actor) implements TorvarenEvent {
}
