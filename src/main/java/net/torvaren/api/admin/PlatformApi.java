/*
 * Holds the reload and update services in volatile static fields that register sets and unregister
 * clears, exposing each as an Optional; missing supplies the exception Torvaren.reloads() throws
 * when no reload service is present.
 */
package net.torvaren.api.admin;

import java.util.Optional;

/**
 * Holder of the platform-level services of the core itself (reloading the
 * configuration, checking for updates).
 *
 * <p>Each service is registered at runtime and may be absent.</p>
 */
public final class PlatformApi {

    private static volatile ReloadService reloads;
    private static volatile UpdateService updates;

    private PlatformApi() {
        throw new AssertionError();
    }

    /** @return the reload service; empty while none is registered */
    public static Optional<ReloadService> reloads() {
        return Optional.ofNullable(reloads);
    }

    /**
     * @return the update service; empty while none is registered
     */
    public static Optional<UpdateService> updates() {
        return Optional.ofNullable(updates);
    }

    /** @see AdminApi#missing() AdminApi.missing() */
    public static IllegalStateException missing() {
        // Built fresh on each call, so it fits orElseThrow as a supplier, as in
        // Torvaren.reloads().
        return new IllegalStateException("The TORVAREN platform API is not available. "
                + "Declare TorvarenCore as a dependency of your plugin.");
    }

    /** Registers the services. */
    public static void register(ReloadService reloads, UpdateService updates) {
        // Either argument may be null, which leaves that service absent while the other stays
        // registered.
        PlatformApi.reloads = reloads;
        PlatformApi.updates = updates;
    }

    /** Removes the services. */
    public static void unregister() {
        reloads = null;
        updates = null;
    }
}
