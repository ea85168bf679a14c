/*
 * Event for a player leaving a group, with a reason that round-trips through a lowercase id.
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Игрок покинул группу - сам вышел, был исключён или вышел с сервера. */
public record PartyLeftEvent(Party party, UUID player, PartyLeftEvent.Reason reason) implements TorvarenEvent {

	public enum Reason {
		LEFT,
		KICKED,
		DISCONNECTED;

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Matches exactly against the lowercase name, with no trimming or underscore mapping, so
		 * "Kicked" gives empty; null also gives empty.
		 */
		public static Optional<Reason> byId(String id) {
			for (Reason reason : values()) {
				if (reason.id().equals(id)) {
					return Optional.of(reason);
				}
			}
			return Optional.empty();
		}
	}
}
