/*
 * Keeps one process-wide DataStorage reference, which the implementation sets with register and
 * clears with unregister. Consumers read it either as an Optional or through get, which throws
 * while nothing is set.
 */
package net.torvaren.api.storage;

import java.util.Optional;

/**
 * Holds the live {@link DataStorage} TORVAREN registered so dependent plugins can
 * reach it. The field is volatile so consumers on other threads see it safely.
 */
public final class StorageApi {

    private static volatile DataStorage storage;

    private StorageApi() {
        throw new AssertionError();
    }

    /** The registered storage, or empty when none is registered. */
    public static Optional<DataStorage> service() {
        return Optional.ofNullable(storage);
    }

    /**
     * The registered storage.
     *
     * @throws IllegalStateException when no storage is registered
     */
    public static DataStorage get() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value even if unregister runs in between.
        DataStorage current = storage;
        if (current == null) {
            throw new IllegalStateException(
                    "The TORVAREN storage API is not available. Declare TorvarenCore as a dependency of your plugin.");
        }
        return current;
    }

    /** Implementation hook; plugins never call this. */
    public static void register(DataStorage service) {
        storage = service;
    }

    /** Implementation hook; plugins never call this. */
    public static void unregister() {
        storage = null;
    }
}
