/*
 * Gives a plugin its collections by name. The raw overload is implemented elsewhere. Both typed
 * overloads wrap the result of that same raw overload in a new TypedCollection view, using either
 * the default Gson or the one supplied.
 */
package net.torvaren.api.storage;

import com.google.gson.Gson;

/**
 * One plugin's slice of the shared storage. Obtain it from
 * {@link DataStorage#namespace(String)}; everything a plugin stores lives under
 * this single namespace.
 */
public interface DataNamespace {

    /** The namespace name. */
    String name();

    /** A raw JSON collection by name. */
    DataCollection collection(String name);

    /** A collection that stores {@code T} as JSON. */
    default <T> TypedCollection<T> collection(String name, Class<T> type) {
        return TypedCollection.of(collection(name), type);
    }

    /** A collection that stores {@code T} as JSON, encoded with {@code gson}. */
    default <T> TypedCollection<T> collection(String name, Class<T> type, Gson gson) {
        return TypedCollection.of(collection(name), type, gson);
    }
}
