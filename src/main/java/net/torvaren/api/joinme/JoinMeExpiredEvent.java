/*
 * An informational record telling why a spot stopped being joinable; a null reason is replaced
 * with EXPIRED in the compact constructor.
 */
package net.torvaren.api.joinme;

import java.util.Locale;
import java.util.Optional;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired when a Join-Me spot can no longer be joined.
 *
 * @param joinMe The Join-Me with its final state.
 * @param reason Why it expired; defaults to {@link Reason#EXPIRED}.
 */
public record JoinMeExpiredEvent(JoinMe joinMe, Reason reason) implements TorvarenEvent {

    public JoinMeExpiredEvent {
        reason = reason == null ? Reason.EXPIRED : reason;
    }

    /** Why a Join-Me can no longer be joined. */
    public enum Reason {

        /** The lifetime ran out. */
        EXPIRED,

        /** The maximum number of joins is reached. */
        USED_UP,

        /** It was cancelled. */
        CANCELLED,

        /** The creator left. */
        CREATOR_LEFT,

        /** Another spot of the same creator replaced it. */
        REPLACED;

        /** The stable id. */
        public String id() {
            // Ids are lower-case with hyphens, so CREATOR_LEFT gives creator-left.
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        public static Optional<Reason> byId(String id) {
            // Matching is exact and case-sensitive with no stripping, so Used-Up or null find
            // nothing.
            for (Reason r : values()) if (r.id().equals(id)) {
                return Optional.of(r);
            }
            return Optional.empty();
        }
    }
}
