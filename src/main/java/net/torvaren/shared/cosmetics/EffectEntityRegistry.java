/*
 * Counts entities owned by effect runs against one cap. mark claims an entity only while the count
 * is below the cap, while adopt claims regardless of it. release, releaseRun and clear free claims
 * so that later marks fit again. The map from entity UUID to owner run id is the only shared
 * state.
 */
package net.torvaren.shared.cosmetics;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry that records which effect run owns each entity, under one
 * shared entity cap.
 *
 * <p>Entities are tracked by UUID, not by entity reference, so the registry
 * holds nothing alive.
 */
public final class EffectEntityRegistry {

    /**
     * Each UUID maps to one owner, and marking an already claimed UUID keeps its first owner.
     */
    private final Map<UUID, Long> entities = new ConcurrentHashMap<>();
    private volatile int max;

    public EffectEntityRegistry(int max) {
        this.max = Math.max(1, max);
    }

    /** Sets the shared entity cap; values below 1 clamp to 1. */
    public void max(int max) {
        this.max = Math.max(1, max);
    }

    /**
     * Checks whether {@code count} more entities still fit under the cap,
     * without claiming any.
     */
    public boolean room(int count) {
        // A negative count acts as zero. With max 10 and 9 claims, room(1) is true and room(2) is
        // false.
        return entities.size() + Math.max(0, count) <= max;
    }

    /**
     * Claims one entity; {@code true} when it is already claimed or fits,
     * {@code false} when the cap is reached.
     */
    public synchronized boolean mark(UUID entity, long owner) {
        Objects.requireNonNull(entity, "entity");
        // An existing claim counts as success without consuming room or changing its owner.
        if (entities.containsKey(entity)) {
            return true;
        }
        if (!room(1)) {
            return false;
        }
        entities.put(entity, owner);
        return true;
    }

    /** Claims an entity for {@code owner} regardless of the cap. */
    public void adopt(UUID entity, long owner) {
        // This can push the count above max; room then stays false until enough claims are
        // released.
        entities.put(Objects.requireNonNull(entity, "entity"), owner);
    }

    /** {@code true} while {@code entity} is a live claim. */
    public boolean marked(UUID entity) {
        return entity != null && entities.containsKey(entity);
    }

    /** Drops one claim. {@code true} if there was one. */
    public boolean release(UUID entity) {
        return entity != null && entities.remove(entity) != null;
    }

    /** Drops every claim an owner holds and returns their uuids. */
    public List<UUID> releaseRun(long owner) {
        // Owners are collected into a list first and removed afterwards, so the map is not changed
        // while it is being streamed.
        List<UUID> released = entities.entrySet().stream()
                .filter(entry -> entry.getValue().longValue() == owner)
                .map(Map.Entry::getKey).toList();
        released.forEach(entities::remove);
        return released;
    }

    /** Current claim count. */
    public int size() {
        return entities.size();
    }

    /** Drops every claim. */
    public void clear() {
        entities.clear();
    }
}
