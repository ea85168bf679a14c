/*
 * Decides where an arriving JoinMe player is placed. A found handler gets the first say, and only
 * when it reports neither HANDLED nor REFUSED do the fixed world and position rules choose the
 * placement. The class holds only static functions and cannot be instantiated.
 */
package net.torvaren.shared.joinme;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.torvaren.api.joinme.JoinMeArrivedEvent;
import net.torvaren.api.joinme.JoinMeOutcome;

public final class ArrivalPlan {

    public enum Position {
        SPAWN,
        CREATOR;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Position> byId(String id) {
            for (Position position : values()) {
                // Matching ignores case and surrounding whitespace, so " Creator " gives CREATOR.
                // Null is compared as an empty string and so never matches.
                if (position.id().equalsIgnoreCase(id == null ? "" : id.strip())) {
                    return Optional.of(position);
                }
            }
            return Optional.empty();
        }
    }

    private ArrivalPlan() {
        throw new AssertionError();
    }

    public static JoinMeArrivedEvent.Placement decide(boolean handlerFound, Supplier<JoinMeOutcome> handler,
                                                      boolean sameWorld, Position position, boolean worldFound,
                                                      boolean creatorInWorld) {
        if (handlerFound) {
            // The supplier is called only when handlerFound is true. Any outcome besides HANDLED
            // and REFUSED falls through to the same rules as having no handler.
            JoinMeOutcome outcome = outcome(handler);
            if (outcome == JoinMeOutcome.HANDLED) {
                return JoinMeArrivedEvent.Placement.HANDLER;
            }
            if (outcome == JoinMeOutcome.REFUSED) {
                return JoinMeArrivedEvent.Placement.REFUSED;
            }
        }

        return fallback(sameWorld, position, worldFound, creatorInWorld);
    }

    public static JoinMeArrivedEvent.Placement fallback(boolean sameWorld, Position position,
                                                        boolean worldFound, boolean creatorInWorld) {
        // A different or unknown world always leaves placement to the server. For example,
        // sameWorld=true, position=CREATOR, worldFound=true and creatorInWorld=false reach
        // WORLD_SPAWN.
        if (!sameWorld || !worldFound) {
            return JoinMeArrivedEvent.Placement.SERVER;
        }
        if (position == Position.CREATOR && creatorInWorld) {
            return JoinMeArrivedEvent.Placement.NEAR_CREATOR;
        }
        return JoinMeArrivedEvent.Placement.WORLD_SPAWN;
    }

    private static JoinMeOutcome outcome(Supplier<JoinMeOutcome> handler) {
        try {
            JoinMeOutcome outcome = handler.get();
            // A null answer, or a runtime exception thrown by the handler, counts as FALLBACK, so
            // placement still goes on to the fixed rules.
            return outcome == null ? JoinMeOutcome.FALLBACK : outcome;
        } catch (RuntimeException e) {
            return JoinMeOutcome.FALLBACK;
        }
    }
}
