/*
 * Immutable group settings; each with method builds a new record with one field replaced and
 * leaves the receiver unchanged.
 */
package net.torvaren.api.social;

import java.util.Objects;

/**
 * Настройки группы; меняются через {@link PartyService#changeSettings}.
 *
 * @param invite  минимальная роль, которой разрешено приглашать
 * @param access  кто может зайти сам
 * @param chat    минимальная роль, которой разрешено писать в групповой чат
 */
public record PartySettings(PartyRole invite, PartyAccess access, boolean follow, PartyRole chat) {

	/** Умолчания: приглашают модераторы, вход по приглашению, все пишут. */
	public static final PartySettings DEFAULT = new PartySettings(
			PartyRole.MODERATOR, PartyAccess.INVITE_ONLY, true, PartyRole.MEMBER);

	/**
	 * invite, access and chat must be non-null, so the with methods also throw when given null for
	 * those fields. Party and PartyRules substitute DEFAULT for null settings.
	 */
	public PartySettings {
		Objects.requireNonNull(invite, "invite");
		Objects.requireNonNull(access, "access");
		Objects.requireNonNull(chat, "chat");
	}

	public PartySettings withInvite(PartyRole value) {
		return new PartySettings(value, access, follow, chat);
	}

	public PartySettings withAccess(PartyAccess value) {
		return new PartySettings(invite, value, follow, chat);
	}

	public PartySettings withFollow(boolean value) {
		return new PartySettings(invite, access, value, chat);
	}

	public PartySettings withChat(PartyRole value) {
		return new PartySettings(invite, access, follow, value);
	}
}
