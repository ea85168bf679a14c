/* Stand-in for Paper's Goal: a custom mob AI goal the goal selector ticks while active. */
package com.destroystokyo.paper.entity.ai;

import java.util.EnumSet;
import org.bukkit.entity.Mob;

public interface Goal<T extends Mob> {
    boolean shouldActivate();

    default boolean shouldStayActive() { return shouldActivate(); }

    default void start() {}

    default void stop() {}

    default void tick() {}

    GoalKey<T> getKey();

    EnumSet<GoalType> getTypes();
}
