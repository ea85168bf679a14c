package net.torvaren.api.moderation;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A punishment was revoked.
 */
public record PunishmentRevokedEvent(Punishment punishment) implements TorvarenEvent {}
