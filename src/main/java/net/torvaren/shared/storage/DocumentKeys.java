/*
 * Validates document collection names and ids before any backend uses them: a collection name is
 * lower-case letters, digits, dashes and underscores up to the 64 characters of the SQL column
 * (it also names a file or a Mongo collection), an id is non-empty and at most 512 UTF-8 bytes.
 */
package net.torvaren.shared.storage;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Checks collection names and ids, returning them unchanged. */
public final class DocumentKeys {

    private static final Pattern COLLECTION = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    private static final int MAX_ID_BYTES = 512;

    private DocumentKeys() {
        throw new AssertionError();
    }

    public static String collection(String collection) {
        if (collection == null || !COLLECTION.matcher(collection).matches()) {
            throw new IllegalArgumentException("collection '" + collection + "' must match " + COLLECTION.pattern());
        }
        return collection;
    }

    public static String id(String id) {
        if (id == null || id.isEmpty() || id.getBytes(StandardCharsets.UTF_8).length > MAX_ID_BYTES) {
            throw new IllegalArgumentException("a document id needs 1 to " + MAX_ID_BYTES + " UTF-8 bytes");
        }
        return id;
    }
}
