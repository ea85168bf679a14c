/*
 * The callback contract a service invokes when a player arrives at a spot. Only id and arrive must
 * be implemented; the defaults give priority 0, accept every spot, and contribute no placeholders
 * or lines. of wraps a function into a handler with exactly those defaults. Which handler is used
 * is left to the service, guided by priority, allows and the scope the handler was registered
 * with.
 */
package net.torvaren.api.joinme;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * What to do with a player who joins a spot — e.g. teleporting to the
 * creator or joining a match via code.
 *
 * <p>Handlers are registered through {@link JoinMeService#registerHandler}
 * for a {@link JoinMeScope}; a Join-Me carries the id of the handler it is
 * bound to.
 */
public interface JoinMeHandler {

    /** Identifier of the handler, carried by each Join-Me bound to it. */
    String id();

    /**
     * Brings the player over.
     *
     * <p>The snapshot in {@link JoinMeArrival#joinMe()} is complete and already
     * includes all placeholders.
     *
     * @param arrival Who arrives, and the spot they join.
     * @return the outcome.
     */
    JoinMeOutcome arrive(JoinMeArrival arrival);

    /**
     * Tie-breaker if several handlers are registered; the highest wins.
     */
    default int priority() {
        // If every handler keeps this default, all of them tie at 0.
        return 0;
    }

    /**
     * Whether this handler accepts the given spot.
     *
     * @param spot the spot
     * @return {@code true} if the handler accepts the spot.
     */
    default boolean allows(JoinMeSpot spot) {
        return true;
    }

    /**
     * Extra placeholders this handler provides for the given spot.
     *
     * @param spot the spot
     */
    default Map<String, String> placeholders(JoinMeSpot spot) {
        return Map.of();
    }

    /**
     * Extra lines this handler provides for the given spot, keyed by row
     * (row {@code 1} is the topmost).
     *
     * @param spot the spot
     */
    default Map<Integer, String> lines(JoinMeSpot spot) {
        return Map.of();
    }

    /** A handler from a callback — the common case for addon developers. */
    static JoinMeHandler of(String id, Function<JoinMeArrival, JoinMeOutcome> arrive) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(arrive, "arrive");
        // The returned handler keeps every default; to change priority, allows, placeholders or
        // lines, implement the interface instead.
        return new JoinMeHandler() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public JoinMeOutcome arrive(JoinMeArrival arrival) {
                // Whatever the function returns is reported unchanged, including null, and its
                // exceptions propagate to the caller.
                return arrive.apply(arrival);
            }
        };
    }
}
