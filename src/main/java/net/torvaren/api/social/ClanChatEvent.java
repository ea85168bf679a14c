/*
 * Event for one clan chat message: the clan, who sent it and the text.
 */
package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired when a member sent a message to the clan chat. */
public record ClanChatEvent(Clan clan, UUID sender, String message) implements TorvarenEvent {}
