/* Stand-in for Bukkit's MemoryKey: a typed key of a mob's brain memory. */
package org.bukkit.entity.memory;

import java.util.UUID;
import org.bukkit.NamespacedKey;

public final class MemoryKey<T> {
    public static final MemoryKey<UUID> ANGRY_AT = new MemoryKey<>(NamespacedKey.minecraft("angry_at"), UUID.class);
    private final NamespacedKey key;
    private final Class<T> type;

    private MemoryKey(NamespacedKey key, Class<T> type) { this.key = key; this.type = type; }

    public NamespacedKey getKey() { return key; }
    public Class<T> getMemoryClass() { return type; }
}
