/*
 * Reports a departure along with a Reason whose id is its lowercase constant name.
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired after {@link #player} left the clan for any {@link Reason}. */
public record ClanMemberLeftEvent(Clan clan, UUID player, Reason reason) implements TorvarenEvent {

    /** Why the member left. */
    public enum Reason {
        /** The player left voluntarily. */
        LEFT,
        /** The player was kicked. */
        KICKED,
        /** The player was removed. */
        REMOVED;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Compares exactly, with no stripping or lowercasing, so "KICKED" or " left" give empty; a
         * null id matches nothing and also gives empty.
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
