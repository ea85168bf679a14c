/* Stand-in for Paper's MobGoals: adds, finds and removes goals of a mob. */
package com.destroystokyo.paper.entity.ai;

import org.bukkit.entity.Mob;

public interface MobGoals {
    <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal);
    <T extends Mob> void removeGoal(T mob, GoalKey<T> key);
    <T extends Mob> boolean hasGoal(T mob, GoalKey<T> key);
}
