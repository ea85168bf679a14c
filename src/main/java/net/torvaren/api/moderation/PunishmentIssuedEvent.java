package net.torvaren.api.moderation;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A punishment was issued.
 */
public record PunishmentIssuedEvent(Punishment punishment) implements TorvarenEvent {}
