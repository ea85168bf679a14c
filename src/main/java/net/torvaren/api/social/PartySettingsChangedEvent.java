package net.torvaren.api.social;

import net.torvaren.api.event.TorvarenEvent;

/** Настройки группы изменены. {@code previous} - до правки. */
public record PartySettingsChangedEvent(Party party, PartySettings previous) implements TorvarenEvent {
}
