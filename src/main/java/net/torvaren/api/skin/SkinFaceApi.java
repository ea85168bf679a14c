package net.torvaren.api.skin;

import java.util.Optional;

/**
 * Static access to the {@link SkinFaces} service. The {@code Optional} reflects whether a
 * provider is currently registered.
 */
public final class SkinFaceApi {

    /**
     * Volatile, so a provider registered on one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile SkinFaces service;

    private SkinFaceApi() {
        throw new AssertionError();
    }

    /** The registered face provider, if any. */
    public static Optional<SkinFaces> service() {
        // Reads the field once, so the Optional reflects whichever provider was registered at that
        // moment and may be empty after unregister.
        return Optional.ofNullable(service);
    }

    /** Registers the face provider, replacing any existing one. */
    public static void register(SkinFaces faces) {
        service = faces;
    }

    /** Removes the registered face provider. */
    public static void unregister() {
        service = null;
    }
}
