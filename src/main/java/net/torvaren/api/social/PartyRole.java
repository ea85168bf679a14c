/*
 * The three party ranks; declaration order is the rank order, so atLeast and outranks compare
 * ordinals. Each role is stored and read back by its lowercase id (byId).
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;

/** A member's standing inside a party, from lowest to highest. */
public enum PartyRole {

	MEMBER,
	MODERATOR,
	LEADER;

	/** The stable token of this role: its lowercase name. */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Whether this role is {@code minimum} or above; a null minimum is always met. */
	public boolean atLeast(PartyRole minimum) {
		return minimum == null || ordinal() >= minimum.ordinal();
	}

	/** Whether this role strictly outranks {@code other}; a null other is never outranked. */
	public boolean outranks(PartyRole other) {
		return other != null && ordinal() > other.ordinal();
	}

	/** The role with this id, ignoring case and surrounding space; empty when unknown. */
	public static Optional<PartyRole> byId(String id) {
		if (id == null) {
			return Optional.empty();
		}
		for (PartyRole role : values()) {
			if (role.id().equalsIgnoreCase(id.strip())) {
				return Optional.of(role);
			}
		}
		return Optional.empty();
	}
}
