/*
 * Keeps each document collection as a MongoDB collection of the same name, one document per id
 * with the id in _id and the JSON text in body, beside the profiles collection of
 * MongoProfileRepository. Lists sort by _id. findBy narrows plain values with a regular expression
 * on the body and applies the JSON store's match predicate to the candidates. update compares and
 * swaps: it writes only if the body is still the one it read (or, for a new document, inserts it),
 * and reads again when another writer came first.
 */
package net.torvaren.shared.storage;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

/** Documents in MongoDB, one collection per document collection. */
public final class MongoDocumentStore implements DocumentStore {

    /** The collection MongoProfileRepository keeps profiles in, not a document collection. */
    private static final String PROFILES = "profiles";

    private final MongoDatabase database;

    public MongoDocumentStore(MongoDatabase database) {
        this.database = database;
    }

    @Override
    public void save(String collection, String id, String json) {
        Document document = new Document("_id", DocumentKeys.id(id)).append("body", Objects.requireNonNull(json, "json"));
        collection(collection).replaceOne(Filters.eq("_id", id), document, new ReplaceOptions().upsert(true));
    }

    @Override
    public Optional<String> find(String collection, String id) {
        Document document = collection(collection).find(Filters.eq("_id", DocumentKeys.id(id))).first();
        return Optional.ofNullable(document).map(found -> found.getString("body"));
    }

    @Override
    public List<String> findAll(String collection) {
        return new ArrayList<>(entries(collection).values());
    }

    @Override
    public Map<String, String> entries(String collection) {
        Map<String, String> entries = new LinkedHashMap<>();
        collection(collection).find().sort(Sorts.ascending("_id"))
                .forEach(document -> entries.put(document.getString("_id"), document.getString("body")));
        return entries;
    }

    @Override
    public List<String> findBy(String collection, String field, String value) {
        MongoCollection<Document> documents = collection(collection);
        if (field == null || value == null) {
            return List.of();
        }
        // Like the SQL store, only plain values narrow the search: the body may hold others escaped.
        Bson filter = SqlDocumentStore.PREFILTERABLE.matcher(value).matches()
                ? Filters.regex("body", Pattern.quote(value)) : Filters.empty();
        List<String> bodies = new ArrayList<>();
        documents.find(filter).sort(Sorts.ascending("_id"))
                .forEach(document -> bodies.add(document.getString("body")));
        return bodies.stream().filter(json -> JsonFileDocumentStore.matches(json, field, value)).toList();
    }

    @Override
    public boolean delete(String collection, String id) {
        return collection(collection).deleteOne(Filters.eq("_id", DocumentKeys.id(id))).getDeletedCount() > 0;
    }

    @Override
    public Optional<String> update(String collection, String id, UnaryOperator<String> change) {
        MongoCollection<Document> documents = collection(collection);
        DocumentKeys.id(id);
        while (true) {
            Document stored = documents.find(Filters.eq("_id", id)).first();
            String current = stored == null ? null : stored.getString("body");
            String updated = change.apply(current);
            if (updated == null || updated.equals(current)) {
                return Optional.ofNullable(current);
            }
            if (current != null) {
                Document replacement = new Document("_id", id).append("body", updated);
                if (documents.replaceOne(Filters.and(Filters.eq("_id", id), Filters.eq("body", current)),
                        replacement).getMatchedCount() > 0) {
                    return Optional.of(updated);
                }
                continue;
            }
            try {
                documents.insertOne(new Document("_id", id).append("body", updated));
                return Optional.of(updated);
            } catch (MongoWriteException e) {
                // Another writer created the document first; read it again.
                if (e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                    throw e;
                }
            }
        }
    }

    @Override
    public List<String> collections() {
        List<String> names = new ArrayList<>();
        database.listCollectionNames().forEach(names::add);
        names.remove(PROFILES);
        names.sort(null);
        return names;
    }

    @Override
    public void close() {
        // The client is closed by whoever opened it.
    }

    private MongoCollection<Document> collection(String collection) {
        return database.getCollection(DocumentKeys.collection(collection));
    }
}
