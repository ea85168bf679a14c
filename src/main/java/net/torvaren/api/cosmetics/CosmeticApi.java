/*
 * Holds the one running cosmetic service in a static volatile field that register and unregister
 * swap. Readers get it as an Optional, and effectEntity returns false when no service or entity is
 * there.
 */
package net.torvaren.api.cosmetics;

import java.util.Optional;
import java.util.UUID;

/**
 * Static access to the running cosmetic service.
 *
 * <p>Every call is null-safe while no service is registered.</p>
 */
public final class CosmeticApi {

    /**
     * Volatile, so a service set on one thread is seen by readers on other threads.
     */
    private static volatile CosmeticService service;

    private CosmeticApi() {
        throw new AssertionError();
    }

    /** The running cosmetic service, {@linkplain Optional#empty() empty} while none is registered. */
    public static Optional<CosmeticService> service() {
        return Optional.ofNullable(service);
    }

    /** True when the entity belongs to a cosmetic effect; {@code false} without a service or entity. */
    public static boolean effectEntity(UUID entity) {
        // The field is read once into a local, so an unregister between the null check and the
        // call cannot cause a NullPointerException.
        CosmeticService current = service;
        return current != null && entity != null && current.effectEntity(entity);
    }

    /** Installs the service. */
    public static void register(CosmeticService cosmetics) {
        service = cosmetics;
    }

    /** Removes the service. */
    public static void unregister() {
        service = null;
    }
}
