/*
 * Exposes plugin data as namespaces and collections whose operations run on a given executor.
 * namespace validates its name; collection validates its name and derives the physical collection
 * through PluginCollections. Each operation then validates its arguments on the calling thread
 * before handing the DocumentStore call to the executor. Argument errors therefore throw
 * immediately, while failures inside the store surface as exceptionally completed futures.
 */
package net.torvaren.shared.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.torvaren.api.storage.DataCollection;
import net.torvaren.api.storage.DataNamespace;
import net.torvaren.api.storage.DataStorage;
import net.torvaren.api.storage.StorageNames;

/**
 * A fachada assíncrona por cima dos {@link net.torvaren.shared.storage.DocumentStore}.
 *
 * <p>Esta camada não duplica armazenamento: traduz namespace e coleção em uma
 * coleção física e devolve tudo num futuro, rodado no executor.
 */
public final class PluginDataStorage implements DataStorage {

    private final DocumentStore documents;
    private final Executor executor;

    public PluginDataStorage(DocumentStore documents, Executor executor) {
        // Both dependencies are required, so a null fails at construction instead of on first use.
        this.documents = Objects.requireNonNull(documents, "documents");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public DataNamespace namespace(String name) {
        // An invalid name throws here, before any namespace object exists.
        return new Namespace(StorageNames.namespace(name));
    }

    /**
     * Non-static inner classes, so every namespace and collection reaches the outer store and
     * executor.
     */
    private final class Namespace implements DataNamespace {

        private final String name;

        private Namespace(String name) {
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public DataCollection collection(String name) {
            String collection = StorageNames.collection(name);
            // The physical name is computed once per collection object and reused by every
            // operation on it.
            return new Collection(this.name, collection, PluginCollections.physical(this.name, collection));
        }
    }

    private final class Collection implements DataCollection {

        private final String namespace;
        private final String name;
        private final String physical;

        private Collection(String namespace, String name, String physical) {
            this.namespace = namespace;
            this.name = name;
            this.physical = physical;
        }

        @Override
        public String namespace() {
            return namespace;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public CompletableFuture<Void> save(String id, String json) {
            // Os contratos validam fora do pool: um nome errado estoura na chamada.
            String key = StorageNames.id(id);
            Objects.requireNonNull(json, "json");
            // The future completes with null once the store has written the document.
            return async(() -> {
                documents.save(physical, key, json);
                return null;
            });
        }

        @Override
        public CompletableFuture<Optional<String>> find(String id) {
            String key = StorageNames.id(id);
            return async(() -> documents.find(physical, key));
        }

        @Override
        public CompletableFuture<Boolean> delete(String id) {
            String key = StorageNames.id(id);
            // Completes with the store's answer on whether a document was removed.
            return async(() -> documents.delete(physical, key));
        }

        @Override
        public CompletableFuture<Map<String, String>> list() {
            // The store's entries are copied into a LinkedHashMap, keeping the store's iteration
            // order, and wrapped read-only so callers cannot alter the result.
            return async(() -> Collections.unmodifiableMap(new LinkedHashMap<>(documents.entries(physical))));
        }

        @Override
        public CompletableFuture<List<String>> findBy(String field, String value) {
            // These checks throw IllegalArgumentException on the caller's thread; an empty value
            // is still accepted.
            if (field == null || field.isEmpty() || value == null) {
                throw new IllegalArgumentException("findBy needs a field and a value");
            }
            return async(() -> List.copyOf(documents.findBy(physical, field, value)));
        }

        private <T> CompletableFuture<T> async(Supplier<T> task) {
            // supplyAsync runs the task on the executor, and an exception thrown by the task
            // completes the future exceptionally instead of propagating to the caller.
            return CompletableFuture.supplyAsync(task, executor);
        }
    }
}
