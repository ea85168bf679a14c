package net.torvaren.api.joinme;

/**
 * What a {@link JoinMeHandler} reports for an arrival.
 */
public enum JoinMeOutcome {

    /** The handler brought the player over. */
    HANDLED,

    /** The handler did not take care of the arrival; the default handling applies. */
    FALLBACK,

    /** The player could not be brought over. */
    REFUSED
}
