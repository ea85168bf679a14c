/*
 * Holds the one active stats service in a static volatile field, which register, unregister and
 * service write and read across threads.
 */
package net.torvaren.api.stats;

import java.util.Optional;

/// Access to the registered [StatsService].
public final class StatsApi {

    private static volatile StatsService service;

    private StatsApi() {
        throw new AssertionError();
    }

    /// The service, empty if none is registered.
    public static Optional<StatsService> service() {
        return Optional.ofNullable(service);
    }

    /// Publishes or replaces the service.
    public static void register(StatsService stats) {
        // Null is accepted and acts like unregister.
        service = stats;
    }

    /// Removes the service.
    public static void unregister() {
        service = null;
    }

}
