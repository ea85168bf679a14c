/*
 * Contract for the key/value document storage every module writes through: JSON bodies grouped in
 * named collections and addressed by an id, with whole-collection reads, a lookup by one top-level
 * field, and an atomic read-change-write.
 */
package net.torvaren.shared.storage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

/** JSON documents by collection and id. Names are checked by {@link DocumentKeys}. */
public interface DocumentStore {

    /** Inserts or replaces the document. */
    void save(String collection, String id, String json);

    Optional<String> find(String collection, String id);

    /** Every body of the collection, ordered by id. */
    List<String> findAll(String collection);

    /** Every id with its body, ordered by id. */
    Map<String, String> entries(String collection);

    /** The bodies whose top-level field reads as the value; a JSON boolean matches "true". */
    List<String> findBy(String collection, String field, String value);

    /** Whether a document was removed. */
    boolean delete(String collection, String id);

    /**
     * Atomically changes one document: the change gets the stored body or null when absent; a null
     * or unchanged result writes nothing. Answers the body that stands afterwards.
     */
    Optional<String> update(String collection, String id, UnaryOperator<String> change);

    /** The names of the collections holding documents, sorted. */
    List<String> collections();

    /** Releases what the store itself holds. */
    void close();
}
