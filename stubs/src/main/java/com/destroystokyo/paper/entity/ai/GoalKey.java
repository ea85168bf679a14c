/* Stand-in for Paper's GoalKey: identifies a mob goal by mob type and namespaced key. */
package com.destroystokyo.paper.entity.ai;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

/**
 * Paper's GoalKey also has getEntityClass and getNamespacedKey, which this stub lacks.
 */
public final class GoalKey<T extends Mob> {
    private final Class<T> entityClass;
    private final NamespacedKey namespacedKey;

    private GoalKey(Class<T> entityClass, NamespacedKey key) { this.entityClass = entityClass; this.namespacedKey = key; }

    public static <A extends Mob> GoalKey<A> of(Class<A> entityClass, NamespacedKey key) { return new GoalKey<>(entityClass, key); }


    @Override
    public boolean equals(Object o) { return o instanceof GoalKey<?> k && k.entityClass == entityClass && k.namespacedKey.equals(namespacedKey); }

    @Override
    public int hashCode() { return namespacedKey.hashCode() * 31 + entityClass.hashCode(); }
}
