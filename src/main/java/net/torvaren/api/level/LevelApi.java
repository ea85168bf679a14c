/*
 * Holds the single level service in a static slot that a provider fills with register and clears
 * with unregister. Callers get the service wrapped in an Optional, which is empty whenever nothing
 * is registered.
 */
package net.torvaren.api.level;

import java.util.Optional;

/**
 * Access point for the level service.
 *
 * <p>The service is absent until one is registered, so callers check before use:
 * <pre>{@code
 * LevelApi.service().ifPresent(levels -> levels.addXp(player, 25L, "reason"));
 * }</pre>
 */
public final class LevelApi {

    /**
     * Volatile, so a registration made on one thread is seen by readers on others. A later
     * register replaces the earlier service.
     */
    private static volatile LevelService service;

    private LevelApi() {
        // Static holder only; the throw stops even reflective instantiation.
        throw new AssertionError();
    }

    /**
     * The level service, present while one is registered.
     */
    public static Optional<LevelService> service() {
        return Optional.ofNullable(service);
    }

    /** Registers the level service. */
    public static void register(LevelService levels) {
        service = levels;
    }

    /** Unregisters the level service. */
    public static void unregister() {
        service = null;
    }
}
