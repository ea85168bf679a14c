/*
 * Maps a JoinMeResult status to a message key, with one table for creating, one for previewing and
 * one for joining. Any status a table does not list falls to joinme.failed, so every status gets
 * some answer. DISABLED, NO_PERMISSION and UNAVAILABLE share keys across all three tables;
 * GAME_STATE and CANCELLED get join-specific keys when joining.
 */
package net.torvaren.core.joinme;

import net.torvaren.api.joinme.JoinMeResult;

/**
 * The message keys a {@code JoinMeResult} status is answered with, split by
 * what was asked for: creating, previewing or joining.
 */
public final class JoinMeTexts {

    /**
     * Throws even when called by reflection, so no instance ever exists.
     */
    private JoinMeTexts() {
        throw new AssertionError();
    }

    /**
     * The default covers statuses listed only in joined, such as NOT_FOUND or EXPIRED.
     */
    public static String created(JoinMeResult.Status status) {
        return switch (status) {
            case SUCCESS -> "joinme.created";
            case DISABLED -> "joinme.disabled";
            case NO_PERMISSION -> "general.no-permission";
            case COOLDOWN -> "joinme.cooldown";
            case GROUP_BLOCKED -> "joinme.group-blocked";
            case GAME_STATE -> "joinme.game-state";
            case VANISHED -> "joinme.vanished";
            case REFUSED -> "joinme.refused";
            case NOTHING_TO_JOIN -> "joinme.nothing-to-join";
            case NOT_ENOUGH_MONEY -> "joinme.not-enough-money";
            case CANCELLED -> "joinme.cancelled";
            case UNAVAILABLE -> "joinme.unavailable";
            default -> "joinme.failed";
        };
    }

    /**
     * Only four statuses have keys of their own here, so a preview answered with COOLDOWN shows
     * joinme.failed.
     */
    public static String previewed(JoinMeResult.Status status) {
        return switch (status) {
            case SUCCESS -> "joinme.preview-sent";
            case DISABLED -> "joinme.disabled";
            case NO_PERMISSION -> "general.no-permission";
            case UNAVAILABLE -> "joinme.unavailable";
            default -> "joinme.failed";
        };
    }

    /**
     * Each join refusal has its own key, e.g. SERVER_OFFLINE gives joinme.join-server-offline;
     * COOLDOWN is not listed and gives joinme.failed.
     */
    public static String joined(JoinMeResult.Status status) {
        return switch (status) {
            case SUCCESS -> "joinme.joining";
            case DISABLED -> "joinme.disabled";
            case NO_PERMISSION -> "general.no-permission";
            case GAME_STATE -> "joinme.join-game-state";
            case CANCELLED -> "joinme.join-cancelled";
            case UNAVAILABLE -> "joinme.unavailable";
            case NOT_FOUND -> "joinme.join-not-found";
            case EXPIRED -> "joinme.join-expired";
            case USED_UP -> "joinme.join-used-up";
            case OWN -> "joinme.join-own";
            case ALREADY_THERE -> "joinme.join-already-there";
            case OTHER_SERVER -> "joinme.join-other-server";
            case SERVER_OFFLINE -> "joinme.join-server-offline";
            default -> "joinme.failed";
        };
    }
}
