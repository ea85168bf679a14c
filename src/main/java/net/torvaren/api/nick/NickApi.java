/*
 * A static holder for the nick service that the core sets and clears, read by callers through an
 * Optional.
 */
package net.torvaren.api.nick;

import java.util.Optional;

/**
 * Single access point to the {@linkplain NickService nick service}.
 *
 * @see NickService
 */
public final class NickApi {

    /**
     * Volatile so that a registration on one thread is seen by readers on other threads.
     */
    private static volatile NickService service;

    private NickApi() {
        // Throws so the class cannot be instantiated, not even through reflection.
        throw new AssertionError();
    }

    /** The nick service, empty when none is registered. */
    public static Optional<NickService> service() {
        return Optional.ofNullable(service);
    }

    /**
     * Called by the core when the service comes up.
     *
     * @param nicks the implementation
     */
    public static void register(NickService nicks) {
        // A later registration replaces the earlier one without a check.
        service = nicks;
    }

    /** Called by the core when the service goes down. */
    public static void unregister() {
        service = null;
    }
}
