/* Stand-in for Bukkit's Keyed: a thing with a namespaced key. */
package org.bukkit;

public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default net.kyori.adventure.key.Key key() { return getKey(); }
}
