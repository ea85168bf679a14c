/* Part of the stand-in Paper server: a PersistentDataContainer holding typed values in a map. */
package net.torvaren.stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInDataContainer implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("value must not be null");
        // Stores the complex value as given and never calls the type's toPrimitive or
        // fromPrimitive, unlike Paper, which keeps the primitive form; has and get here match by
        // complex class, so a BOOLEAN value does not count as BYTE as it does in Paper.
        values.put(key, value instanceof byte[] bytes ? bytes.clone() : value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName() + ") cannot store " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = has(key, type) ? get(key, type) : null;
        return value == null ? defaultValue : value;
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }


    @Override
    public boolean isEmpty() { return values.isEmpty(); }

    StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        values.forEach((k, v) -> copy.values.put(k, v instanceof byte[] b ? b.clone() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInDataContainer other) || other.values.size() != values.size()) return false;
        for (var entry : values.entrySet()) {
            Object mine = entry.getValue(), theirs = other.values.get(entry.getKey());
            if (mine instanceof byte[] a && theirs instanceof byte[] b ? !java.util.Arrays.equals(a, b) : !mine.equals(theirs)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() { return values.keySet().hashCode(); }
}
