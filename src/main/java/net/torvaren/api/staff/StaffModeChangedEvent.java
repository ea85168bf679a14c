package net.torvaren.api.staff;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Режим персонала включён либо выключен. */
public record StaffModeChangedEvent(UUID player, boolean enabled, boolean nicked, boolean vanished)
		implements TorvarenEvent {
}
