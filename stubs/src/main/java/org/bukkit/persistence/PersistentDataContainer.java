/* Stand-in for Bukkit's PersistentDataContainer: typed values by namespaced key (see net.torvaren.stubs.server.StandInDataContainer). */
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/**
 * Declares no getKeys or adapter context, unlike Bukkit's container.
 */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);
    void remove(NamespacedKey key);
    boolean isEmpty();
}
