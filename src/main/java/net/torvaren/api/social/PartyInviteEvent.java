package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Приглашение в группу. {@code inviter} - пригласивший. */
public record PartyInviteEvent(Party party, UUID inviter, UUID target) implements TorvarenEvent {
}
