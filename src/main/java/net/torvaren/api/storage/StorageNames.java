/*
 * Checks and normalizes the names used to address stored documents: namespaces, collection names
 * and document ids. The valid methods test input exactly as given. The namespace and collection
 * methods first trim and lowercase, then validate and throw IllegalArgumentException naming the
 * broken rule.
 */
package net.torvaren.api.storage;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validation shared by the storage helpers, so a bad name fails with a clear
 * message.
 */
public final class StorageNames {

    /** Valid namespace: starts alphanumeric, then letters, digits or dashes; 2-24 chars. */
    public static final Pattern NAMESPACE = Pattern.compile("[a-z0-9][a-z0-9-]{1,23}");

    /** Valid collection name: starts alphanumeric, then letters, digits or dashes; 1-32 chars. */
    public static final Pattern COLLECTION = Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");

    /** Largest document id accepted. */
    public static final int MAX_ID_LENGTH = 128;

    /** Namespaces a caller may not use. */
    public static final Set<String> RESERVED = Set.of("torvaren");

    private StorageNames() {
        throw new AssertionError();
    }

    public static boolean validNamespace(String namespace) {
        // Case-sensitive: 'My-Plugin' fails here because the pattern allows only lowercase, while
        // namespace() accepts it after normalizing it to 'my-plugin'.
        return namespace != null && NAMESPACE.matcher(namespace).matches() && !RESERVED.contains(namespace);
    }

    public static boolean validCollection(String collection) {
        return collection != null && COLLECTION.matcher(collection).matches();
    }

    public static boolean validId(String id) {
        // Ids are neither trimmed nor pattern-checked; only the length, counted in UTF-16 chars,
        // must lie between 1 and 128.
        return id != null && !id.isEmpty() && id.length() <= MAX_ID_LENGTH;
    }

    /** Validates and lowercases a namespace, or throws with the rule broken. */
    public static String namespace(String namespace) {
        String normalized = normalize(namespace);
        // The reserved check runs first, so ' Torvaren ' normalizes to 'torvaren' and gets the
        // reserved message rather than the generic pattern one; the pattern error quotes the
        // original input.
        if (RESERVED.contains(normalized)) {
            throw new IllegalArgumentException("the namespace '" + normalized + "' is reserved");
        }
        if (!validNamespace(normalized)) {
            throw new IllegalArgumentException(
                    "namespace '" + namespace + "' must match " + NAMESPACE.pattern());
        }
        return normalized;
    }

    /** Validates and lowercases a collection name, or throws with the rule broken. */
    public static String collection(String collection) {
        String normalized = normalize(collection);
        if (!validCollection(normalized)) {
            throw new IllegalArgumentException(
                    "collection '" + collection + "' must match " + COLLECTION.pattern());
        }
        return normalized;
    }

    /** Validates a document id, or throws when it is empty or too long. */
    public static String id(String id) {
        if (!validId(id)) {
            throw new IllegalArgumentException(
                    "a document id needs 1 to " + MAX_ID_LENGTH + " characters");
        }
        return id;
    }

    private static String normalize(String value) {
        // Null becomes an empty string, which fails both patterns, so null input ends in the
        // pattern message instead of a NullPointerException.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
