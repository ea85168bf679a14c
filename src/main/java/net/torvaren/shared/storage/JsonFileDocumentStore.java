/*
 * Keeps each document collection as one JSON file, documents/<collection>.json under the data
 * directory, holding an object from id to the body text. A collection is read into memory the first
 * time it is used and every change rewrites its file through a temporary file and a move, so the
 * file is always whole. All operations hold the store's monitor, which makes update atomic within
 * the server. A collection left empty loses its file.
 */
package net.torvaren.shared.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/** Documents in local JSON files, one file per collection. */
public final class JsonFileDocumentStore implements DocumentStore {

    private static final Gson GSON = new Gson();

    private final Path directory;
    /** Loaded collections; the TreeMap keeps ids in order. */
    private final Map<String, TreeMap<String, String>> loaded = new HashMap<>();

    public JsonFileDocumentStore(Path dataDirectory) {
        this.directory = dataDirectory.resolve("documents");
    }

    @Override
    public synchronized void save(String collection, String id, String json) {
        TreeMap<String, String> documents = collection(collection);
        documents.put(DocumentKeys.id(id), Objects.requireNonNull(json, "json"));
        flush(collection, documents);
    }

    @Override
    public synchronized Optional<String> find(String collection, String id) {
        return Optional.ofNullable(collection(collection).get(DocumentKeys.id(id)));
    }

    @Override
    public synchronized List<String> findAll(String collection) {
        return new ArrayList<>(collection(collection).values());
    }

    @Override
    public synchronized Map<String, String> entries(String collection) {
        return new LinkedHashMap<>(collection(collection));
    }

    @Override
    public synchronized List<String> findBy(String collection, String field, String value) {
        TreeMap<String, String> documents = collection(collection);
        if (field == null || value == null) {
            return List.of();
        }
        return documents.values().stream().filter(json -> matches(json, field, value)).toList();
    }

    @Override
    public synchronized boolean delete(String collection, String id) {
        TreeMap<String, String> documents = collection(collection);
        if (documents.remove(DocumentKeys.id(id)) == null) {
            return false;
        }
        flush(collection, documents);
        return true;
    }

    @Override
    public synchronized Optional<String> update(String collection, String id, UnaryOperator<String> change) {
        TreeMap<String, String> documents = collection(collection);
        String key = DocumentKeys.id(id);
        String current = documents.get(key);
        String updated = change.apply(current);
        if (updated == null || updated.equals(current)) {
            return Optional.ofNullable(current);
        }
        documents.put(key, updated);
        flush(collection, documents);
        return Optional.of(updated);
    }

    @Override
    public synchronized List<String> collections() {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - ".json".length()))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            throw new StorageException("Could not list " + directory, e);
        }
    }

    @Override
    public void close() {
        // Every change is already on disk.
    }

    /**
     * Whether the body is a JSON object whose top-level field is a string, number or boolean
     * reading as the value; anything else, malformed JSON included, does not match.
     */
    static boolean matches(String json, String field, String value) {
        try {
            JsonElement root = JsonParser.parseString(json);
            JsonElement found = root.isJsonObject() ? root.getAsJsonObject().get(field) : null;
            return found instanceof JsonPrimitive primitive && primitive.getAsString().equals(value);
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /** Writes the text through a temporary file beside the target, creating the folders. */
    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new StorageException("Could not write " + file, e);
        }
    }

    private TreeMap<String, String> collection(String collection) {
        return loaded.computeIfAbsent(DocumentKeys.collection(collection), name -> {
            Path file = directory.resolve(name + ".json");
            if (!Files.exists(file)) {
                return new TreeMap<>();
            }
            try {
                return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        new TypeToken<TreeMap<String, String>>() { }.getType());
            } catch (IOException e) {
                throw new StorageException("Could not read " + file, e);
            }
        });
    }

    private void flush(String collection, TreeMap<String, String> documents) {
        Path file = directory.resolve(collection + ".json");
        if (!documents.isEmpty()) {
            write(file, GSON.toJson(documents));
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new StorageException("Could not delete " + file, e);
        }
    }
}
