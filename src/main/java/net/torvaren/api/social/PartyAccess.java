/*
 * Access levels with string ids; byId maps free-form text back to a level.
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;

/** Кто может присоединиться к группе без приглашения. */
public enum PartyAccess {

	INVITE_ONLY("invite-only"),
	FRIENDS("friends"),
	OPEN("open");

	private final String id;

	PartyAccess(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public static Optional<PartyAccess> byId(String id) {
		if (id == null) {
			return Optional.empty();
		}
		// Trims, lowercases and turns underscores into hyphens, so " INVITE_ONLY " matches
		// invite-only; unknown text or null gives empty.
		String normalized = id.strip().toLowerCase(Locale.ROOT).replace('_', '-');
		for (PartyAccess access : values()) {
			if (access.id.equals(normalized)) {
				return Optional.of(access);
			}
		}
		return Optional.empty();
	}
}
