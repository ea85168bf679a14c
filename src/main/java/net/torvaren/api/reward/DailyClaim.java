/*
 * Records how one daily claim attempt ended: the result, the player's status after it, the reward
 * paid and any streak that was lost.
 */
package net.torvaren.api.reward;

import java.util.Objects;

/** Das Ergebnis eines Einloeseversuchs. */
public record DailyClaim(
        Result result,
        DailyStatus status,
        Reward reward,
        // der eingeloeste Tag der Serie
        int day,
        boolean milestone,
        // die Serie, die der versaeumte Tag kostete, 0, ohne Reset
        int lostStreak) {

    /** Wie der Versuch ausging. */
    public enum Result {
        /** Die Belohnung wurde vergeben. */
        CLAIMED,
        /** Bereits eingeloest. */
        ALREADY_CLAIMED
    }

    /**
     * result and status are required; a null reward becomes Reward.EMPTY, so callers never have to
     * check reward for null.
     */
    public DailyClaim {
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(status, "status");
        reward = reward == null ? Reward.EMPTY : reward;
    }

    public boolean claimed() {
        return result == Result.CLAIMED;
    }

    /** Ob bei diesem Versuch eine Serie verloren ging. */
    public boolean streakBroken() {
        // Any positive lost streak counts as a break; zero and negative values both read as no
        // break.
        return lostStreak > 0;
    }
}
