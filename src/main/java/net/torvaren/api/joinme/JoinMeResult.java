/*
 * An immutable result record pairing a Status with an optional JoinMe and a wait time. The compact
 * constructor turns a null Optional into an empty one and clamps negative waits to 0. The
 * factories cover the common shapes: a bare status, a status with a snapshot, success and
 * cooldown. Status ids are lower-case and hyphenated for stable lookups by byId.
 */
package net.torvaren.api.joinme;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of a Join-Me call.
 *
 * @param status     What happened.
 * @param joinMe     The Join-Me involved, if any.
 * @param waitMillis The remaining cooldown on {@link Status#COOLDOWN}; otherwise {@code 0}.
 */
public record JoinMeResult(Status status, Optional<JoinMe> joinMe, long waitMillis) {

    public JoinMeResult {
        Objects.requireNonNull(status, "status");
        joinMe = joinMe == null ? Optional.empty() : joinMe;
        waitMillis = Math.max(0L, waitMillis);
    }

    /** Result without a Join-Me. */
    public static JoinMeResult of(Status status) {
        return new JoinMeResult(status, Optional.empty(), 0L);
    }

    /** Result with a Join-Me. */
    public static JoinMeResult of(Status status, JoinMe joinMe) {
        // A null joinMe yields an empty Optional rather than an exception, so of(SUCCESS, null) is
        // a success without a snapshot.
        return new JoinMeResult(status, Optional.ofNullable(joinMe), 0L);
    }

    /** Successful result. */
    public static JoinMeResult success(JoinMe joinMe) {
        return of(Status.SUCCESS, joinMe);
    }

    /** Cooldown result with the remaining wait. */
    public static JoinMeResult cooldown(long waitMillis) {
        // cooldown(-200) stores 0 because of the constructor clamp.
        return new JoinMeResult(Status.COOLDOWN, Optional.empty(), waitMillis);
    }

    /** True only at {@link Status#SUCCESS}. */
    public boolean success() {
        return status.success();
    }

    /** What happened. */
    public enum Status {

        /** Spot broadcast resp. player brought over. */
        SUCCESS,

        /** Join-Me is switched off. */
        DISABLED,

        /** Missing permission. */
        NO_PERMISSION,

        /** The player is offline. */
        OFFLINE,

        /** Join-Me still on cooldown. */
        COOLDOWN,

        /** The group does not allow it. */
        GROUP_BLOCKED,

        /** The game state does not allow it. */
        GAME_STATE,

        /** The player is vanished. */
        VANISHED,

        /** The handler refused the player. */
        REFUSED,

        /** There is nothing to join. */
        NOTHING_TO_JOIN,

        /** Not enough money. */
        NOT_ENOUGH_MONEY,

        /** Aborted by a {@code JoinMeCreateEvent} or {@code JoinMeJoinEvent} listener. */
        CANCELLED,

        /** Join-Me not found. */
        NOT_FOUND,

        /** Join-Me expired in the meantime. */
        EXPIRED,

        /** Join-Me has reached its maximum number of joins. */
        USED_UP,

        /** The spot is the player's own. */
        OWN,

        /** The player is already there. */
        ALREADY_THERE,

        /** The spot is on another server; see {@link JoinMe#server()}. */
        OTHER_SERVER,

        /** The spot's server is offline. */
        SERVER_OFFLINE,

        /** The spot is currently unavailable. */
        UNAVAILABLE,

        /** Any other failure. */
        FAILED;

        /** True only at {@link #SUCCESS}. */
        public boolean success() {
            return this == SUCCESS;
        }

        /** The stable id. */
        public String id() {
            // NOT_ENOUGH_MONEY gives not-enough-money, and SERVER_OFFLINE gives server-offline.
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        public static java.util.Optional<Status> byId(String id) {
            // This is an exact, case-sensitive match on the hyphenated id: not-found finds
            // NOT_FOUND, while NOT_FOUND and null find nothing.
            for (Status s : values()) if (s.id().equals(id)) {
                return java.util.Optional.of(s);
            }
            return java.util.Optional.empty();
        }
    }
}
