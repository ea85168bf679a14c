/*
 * Turns boolean facts about a JoinMe and the player's position into an arrival step. plan picks
 * the step, joinable tells whether any route exists, and moves tells whether the step relocates
 * the player.
 */
package net.torvaren.shared.joinme;

/** Platform-neutral arrival planning for a JoinMe. */
public enum JoinMeRoute {
    /** The player must first connect to the target server. */
    CONNECT,
    /** The player moves to the recorded location. */
    ARRIVE,
    /** The player is already where the JoinMe leads. */
    ALREADY_THERE,
    /** The JoinMe cannot be served from here. */
    OTHER_SERVER;

    public static JoinMeRoute plan(boolean handled, boolean sameServer, boolean worldFallback,
            boolean onServer, boolean inWorld) {
        // Off the target server, worldFallback is not consulted. A handled or same-server JoinMe
        // gives CONNECT.
        if (!onServer) return !handled && !sameServer ? OTHER_SERVER : CONNECT;
        if (handled) return ARRIVE;
        // The world fallback only moves players who are not yet in the target world.
        if (worldFallback && !inWorld) return ARRIVE;
        return ALREADY_THERE;
    }

    public static boolean joinable(boolean handled, boolean sameServer, boolean worldFallback) {
        return handled || sameServer || worldFallback;
    }

    public boolean moves() {
        return this == CONNECT || this == ARRIVE;
    }
}
