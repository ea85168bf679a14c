/*
 * Turns a plugin's namespace and collection names into a physical collection name starting with
 * ext_, and recognises and lists such collections in a DocumentStore.
 */
package net.torvaren.shared.storage;

import java.util.List;

import net.torvaren.api.storage.StorageNames;

/**
 * Como uma coleção declarada vira a coleção que de fato existe.
 *
 * <p>Prefixo e namespace entram no nome para que duas extensões que chamam
 * seus dados de {@code data} não gravem na mesma coleção.
 */
public final class PluginCollections {

    /** Marca o que pertence a um plugin. */
    public static final String PREFIX = "ext_";

    private static final String SEPARATOR = "_";

    private PluginCollections() {
        throw new AssertionError();
    }

    /** A coleção física de uma declaração, com namespace e coleção validados. */
    public static String physical(String namespace, String collection) {
        // Both names are validated before concatenation, so invalid names throw here; if
        // validation returns shop and data as given, the result is ext_shop_data.
        return PREFIX + StorageNames.namespace(namespace) + SEPARATOR + StorageNames.collection(collection);
    }

    /** Se a coleção física vem de plugin. */
    public static boolean owned(String physical) {
        // Null counts as not owned instead of throwing.
        return physical != null && physical.startsWith(PREFIX);
    }

    /** As coleções de plugin que existem no armazenamento, em ordem estável. */
    public static List<String> in(DocumentStore documents) {
        // Sorting in natural string order makes repeated listings come out the same whatever order
        // collections() returns.
        return documents.collections().stream()
                .filter(PluginCollections::owned)
                .sorted()
                .toList();
    }
}
