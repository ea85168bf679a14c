/* Part of the stand-in Paper server: MobGoals, custom goals per mob, evaluated each tick like a goal selector. */
package net.torvaren.stubs.server;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.MobGoals;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Mob;

final class StandInMobGoals implements MobGoals {
    private static final class Slot {
        final int priority;
        final Goal<?> goal;
        boolean active;

        Slot(int priority, Goal<?> goal) { this.priority = priority; this.goal = goal; }
    }

    private final Map<UUID, List<Slot>> goals = new ConcurrentHashMap<>();

    @Override
    public <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal) {
        List<Slot> list = goals.computeIfAbsent(mob.getUniqueId(), k -> new ArrayList<>());
        synchronized (list) {
            list.add(new Slot(priority, goal));
            list.sort((a, b) -> Integer.compare(a.priority, b.priority));
        }
    }

    @Override
    public <T extends Mob> void removeGoal(T mob, GoalKey<T> key) {
        List<Slot> list = goals.get(mob.getUniqueId());
        if (list == null) return;
        synchronized (list) {
            list.removeIf(slot -> {
                if (!slot.goal.getKey().equals(key)) return false;
                if (slot.active) slot.goal.stop();
                return true;
            });
        }
    }


    @Override
    public <T extends Mob> boolean hasGoal(T mob, GoalKey<T> key) { return getGoal(mob, key) != null; }

    @SuppressWarnings("unchecked")
    private <T extends Mob> Goal<T> getGoal(T mob, GoalKey<T> key) {
        List<Slot> list = goals.get(mob.getUniqueId());
        if (list == null) return null;
        synchronized (list) {
            for (Slot slot : list) if (slot.goal.getKey().equals(key)) return (Goal<T>) slot.goal;
        }
        return null;
    }

    /** One selector step: active goals tick or stop; inactive ones may start. */
    void tick(Mob mob) {
        List<Slot> list = goals.get(mob.getUniqueId());
        if (list == null) return;
        synchronized (list) {
            for (Slot slot : new ArrayList<>(list)) {
                if (slot.active) {
                    if (slot.goal.shouldStayActive()) {
                        slot.goal.tick();
                    } else {
                        slot.active = false;
                        slot.goal.stop();
                    }
                } else if (slot.goal.shouldActivate()) {
                    // Priority only sets the order in which goals tick, and goal types are never
                    // checked, so any number of goals run at once; Paper's selector lets an active
                    // goal block lower-priority goals that share a type such as MOVE or LOOK.
                    slot.active = true;
                    slot.goal.start();
                    slot.goal.tick();
                }
            }
        }
    }
}
