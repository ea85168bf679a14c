/*
 * Publishes the single VanishService for other plugins through a volatile static field, which the
 * implementation sets with register and clears with unregister. Consumers only get an Optional, so
 * they must handle the empty case while the service is absent.
 */
package net.torvaren.api.vanish;

import java.util.Optional;

/**
 * Holds the live {@link VanishService} TORVAREN registered so dependent plugins can
 * reach it. The field is volatile so consumers on other threads see it safely.
 */
public final class VanishApi {

    private static volatile VanishService service;

    private VanishApi() {
        throw new AssertionError();
    }

    /** The registered vanish service, or empty when none is registered. */
    public static Optional<VanishService> service() {
        return Optional.ofNullable(service);
    }

    /** Implementation hook; plugins never call this. */
    public static void register(VanishService vanish) {
        service = vanish;
    }

    /** Implementation hook; plugins never call this. */
    public static void unregister() {
        service = null;
    }
}
