/*
 * Wraps a raw JSON DataCollection so callers store and load objects of one class. Writes encode
 * with Gson before delegating, and reads decode each returned string after the raw future
 * completes. delete and ids pass straight through because they never touch document bodies. A
 * decoding failure, including a document that Gson turns into null, completes the returned future
 * exceptionally instead of throwing to the caller.
 */
package net.torvaren.api.storage;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A {@link DataCollection} that stores instances of {@code T} as JSON. It uses
 * the supplied Gson, or a default {@code Gson} created here:
 *
 * <pre>{@code
 * final class Warps {
 *     Map<String, String> warps = new HashMap<>();
 * }
 *
 * TypedCollection<Warps> warps = storage.namespace("my-plugin").collection("warps", Warps.class);
 *
 * warps.save("main", new Warps()).thenAccept(ignored -> { });
 * warps.find("main").thenAccept(found -> { });
 * }</pre>
 *
 * @param <T> the stored type
 */
public final class TypedCollection<T> {

    /**
     * One Gson is shared by every view built without an explicit instance; Gson instances are
     * thread-safe, so concurrent continuations can use it.
     */
    private static final Gson DEFAULT_GSON = new Gson();

    private final DataCollection raw;
    private final Class<T> type;
    private final Gson gson;

    private TypedCollection(DataCollection raw, Class<T> type, Gson gson) {
        this.raw = Objects.requireNonNull(raw, "raw");
        this.type = Objects.requireNonNull(type, "type");
        this.gson = Objects.requireNonNull(gson, "gson");
    }

    /** A typed view over {@code raw} using the default {@code Gson}. */
    public static <T> TypedCollection<T> of(DataCollection raw, Class<T> type) {
        return new TypedCollection<>(raw, type, DEFAULT_GSON);
    }

    /** A typed view over {@code raw} using {@code gson}. */
    public static <T> TypedCollection<T> of(DataCollection raw, Class<T> type, Gson gson) {
        return new TypedCollection<>(raw, type, gson);
    }

    /** The underlying JSON collection. */
    public DataCollection raw() {
        return raw;
    }

    /** The stored type. */
    public Class<T> type() {
        return type;
    }

    /** Stores {@code value} under {@code id}, replacing any previous document. */
    public CompletableFuture<Void> save(String id, T value) {
        // The null check runs before the raw call, so a null value throws NullPointerException at
        // once rather than producing a failed future.
        return raw.save(id, encode(Objects.requireNonNull(value, "value")));
    }

    /** Loads the document under {@code id}, or empty when there is none. */
    public CompletableFuture<Optional<T>> find(String id) {
        return raw.find(id).thenApply(found -> found.map(this::decode));
    }

    /** Deletes the document under {@code id}; true when something was removed. */
    public CompletableFuture<Boolean> delete(String id) {
        return raw.delete(id);
    }

    /** Every document in the collection, keyed by id. */
    public CompletableFuture<Map<String, T>> list() {
        return raw.list().thenApply(entries -> {
            // A LinkedHashMap keeps the raw map's iteration order; one undecodable document fails
            // the whole listing rather than being skipped.
            Map<String, T> values = new LinkedHashMap<>();
            entries.forEach((id, json) -> values.put(id, decode(json)));
            return Collections.unmodifiableMap(values);
        });
    }

    /**
     * Every document whose JSON {@code field} reads as {@code value}, decoded to
     * {@code T}. See {@link DataCollection#findBy(String, String)}; a document whose
     * JSON does not fit {@code T} throws when decoded.
     */
    public CompletableFuture<List<T>> findBy(String field, String value) {
        return raw.findBy(field, value).thenApply(found -> found.stream().map(this::decode).toList());
    }

    /** Every stored id. */
    public CompletableFuture<List<String>> ids() {
        return raw.ids();
    }

    String encode(T value) {
        // Passing the class as the type makes Gson serialize by the declared type rather than by
        // the runtime subclass of the value.
        return gson.toJson(value, type);
    }

    T decode(String json) {
        T value = gson.fromJson(json, type);
        // Gson can return null, for example from a JSON null literal; rejecting it here keeps
        // find, list and findBy free of null elements.
        if (value == null) {
            throw new IllegalStateException("document in " + raw.namespace() + "/" + raw.name() + " is empty");
        }
        return value;
    }
}
