/*
 * The three party ranks; declaration order is the rank order, so atLeast and outranks compare
 * ordinals. Each role is stored and read back by its lowercase id (byId).
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;

/** A member's standing inside a party, from lowest to highest. */
public enum PartyRole {

	MEMBER("member"),
	MODERATOR("moderator"),
	LEADER("leader");

	private final String id;

	PartyRole(String id) {
		this.id = id;
	}

	/** The stable token of this role. */
	public String id() {
		return id;
	}

	/** Whether this role is {@code minimum} or above; a null minimum is always met. */
	public boolean atLeast(PartyRole minimum) {
		return minimum == null || ordinal() >= minimum.ordinal();
	}

	/** Whether this role strictly outranks {@code other}; a null other is never outranked. */
	public boolean outranks(PartyRole other) {
		return other != null && ordinal() > other.ordinal();
	}

	/** The role with this id, ignoring case, surrounding space and {@code _} for {@code -}; empty when unknown. */
	public static Optional<PartyRole> byId(String id) {
		if (id == null) {
			return Optional.empty();
		}
		String normalized = id.strip().toLowerCase(Locale.ROOT).replace('_', '-');
		for (PartyRole role : values()) {
			if (role.id.equals(normalized)) {
				return Optional.of(role);
			}
		}
		return Optional.empty();
	}
}
