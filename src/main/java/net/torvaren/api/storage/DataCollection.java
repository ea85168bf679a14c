/*
 * Defines the asynchronous contract for one collection of JSON text documents keyed by string id.
 * Save, find, delete, full listing and field lookup are left to the implementation. The two
 * default methods are built only on list and find, so an implementation gets ids and exists
 * without extra code, at the cost of reading whole documents to answer them.
 */
package net.torvaren.api.storage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * One collection of JSON documents inside a {@link DataNamespace}.
 *
 * <p>Documents are keyed by a string id and hold JSON text. Every call returns a
 * future; chain the continuation instead of blocking on it.
 */
public interface DataCollection {

    /** The namespace this collection belongs to. */
    String namespace();

    /** The collection name. */
    String name();

    /** Stores {@code json} under {@code id}, replacing any previous document. */
    CompletableFuture<Void> save(String id, String json);

    /** Loads the document under {@code id}, or empty if there is none. */
    CompletableFuture<Optional<String>> find(String id);

    /** Deletes the document under {@code id}; true when something was removed. */
    CompletableFuture<Boolean> delete(String id);

    /** Every document in the collection, keyed by id. */
    CompletableFuture<Map<String, String>> list();

    /** Every document whose JSON {@code field} reads as {@code value}. */
    CompletableFuture<List<String>> findBy(String field, String value);

    /** Every stored id. */
    default CompletableFuture<List<String>> ids() {
        // Copies the keys of the full listing into an immutable list, so every document is loaded
        // just to read its ids; the order follows the returned map's key set.
        return list().thenApply(entries -> List.copyOf(entries.keySet()));
    }

    /** True when a document exists under {@code id}. */
    default CompletableFuture<Boolean> exists(String id) {
        return find(id).thenApply(Optional::isPresent);
    }
}
