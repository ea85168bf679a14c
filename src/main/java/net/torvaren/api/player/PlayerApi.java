/*
 * A static holder for the player service with two ways to read it: service() for optional use and
 * get() for callers that require it.
 */
package net.torvaren.api.player;

import java.util.Optional;

/**
 * Single access point to the {@linkplain PlayerService player service}.
 *
 * <p>{@link #service()} is empty while no service is registered, {@link #get()} throws then.
 *
 * @see PlayerService
 */
public final class PlayerApi {

    /**
     * Volatile so that register and unregister are seen across threads.
     */
    private static volatile PlayerService service;

    private PlayerApi() {
        throw new AssertionError();
    }

    /** The player service, empty when none is registered. */
    public static Optional<PlayerService> service() {
        return Optional.ofNullable(service);
    }

    /**
     * The player service.
     *
     * @throws IllegalStateException when no service is registered
     */
    public static PlayerService get() {
        // The field is read once into a local, so an unregister between the check and the return
        // cannot yield null.
        PlayerService current = service;
        if (current == null) {
            throw new IllegalStateException("The TORVAREN player API is not available. Declare "
                    + "TorvarenCore as a dependency of your plugin.");
        }
        return current;
    }

    /**
     * Called by the core when the service comes up.
     *
     * @param players the implementation
     */
    public static void register(PlayerService players) {
        // Replaces any earlier registration.
        service = players;
    }

    /** Called by the core when the service goes down. */
    public static void unregister() {
        service = null;
    }
}
