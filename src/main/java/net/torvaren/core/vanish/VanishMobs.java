/*
 * Calms mobs around a given player: each mob within 32 blocks drops its target, anger memory and
 * warden anger toward that player and receives a VanishLookGoal once. The UUIDs of mobs given the
 * goal are tracked, so release() can remove the goal later from mobs that are still loaded.
 */
package net.torvaren.core.vanish;

import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.MobGoals;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.entity.memory.MemoryKey;

/**
 * Keeps mobs from acting toward a vanished player.
 */
@Singleton
public final class VanishMobs {

    /** Radius around the player in which mobs are calmed. */
    private static final double SCAN_RADIUS = 32.0;

    private final TorvarenCorePlugin plugin;
    private final GoalKey<Mob> key;
    /**
     * A concurrent key set, so adding during calm() and taking a snapshot in release() do not need
     * outside locking.
     */
    private final Set<UUID> decorated = ConcurrentHashMap.newKeySet();

    @Inject
    public VanishMobs(final TorvarenCorePlugin plugin) {
        this.plugin = plugin;
        this.key = GoalKey.of(Mob.class, new NamespacedKey(plugin, "vanish_look"));
    }

    /** Clears nearby mobs' hostility toward the player and adds the look goal. */
    public void calm(final Player player, final VanishService vanish) {
        final MobGoals goals = plugin.getServer().getMobGoals();

        // The scan is a radius around the player's location, so mobs farther than 32 blocks keep
        // their target and get no goal.
        for (final Mob mob : player.getLocation().getNearbyEntitiesByType(Mob.class, SCAN_RADIUS)) {
            forget(mob, player);

            if (!goals.hasGoal(mob, key)) {
                // Priority 0 is the most urgent slot in the goal selector. The hasGoal check means
                // a mob never gets a second copy, however often calm() runs.
                goals.addGoal(mob, 0, new VanishLookGoal(key, mob, vanish));
                decorated.add(mob.getUniqueId());
            }
        }
    }

    /** Removes the goal that has been given, from those mobs that are still loaded. */
    public void release() {
        if (decorated.isEmpty()) {
            return;
        }
        final MobGoals goals = plugin.getServer().getMobGoals();

        // Iterates over a snapshot of the set.
        for (final UUID id : Set.copyOf(decorated)) {
            // A mob that has been unloaded or has died returns null and is skipped, but its UUID
            // is still dropped by the clear below.
            final Entity entity = plugin.getServer().getEntity(id);
            if (entity instanceof final Mob mob && goals.hasGoal(mob, key)) {
                goals.removeGoal(mob, key);
            }
        }
        // After clearing, mobs that get calmed again receive a new goal and are tracked afresh.
        decorated.clear();
    }

    /** Whatever the mob remembers of a vanished player. */
    private static void forget(final Mob mob, final Player player) {
        // Each part is cleared only when it points at this player, so a mob's hostility toward
        // other entities is left alone.
        if (player.equals(mob.getTarget())) {
            mob.setTarget(null);
        }
        if (player.getUniqueId().equals(mob.getMemory(MemoryKey.ANGRY_AT))) {
            mob.setMemory(MemoryKey.ANGRY_AT, null);
        }
        // The warden keeps anger per entity: clearing the target is not enough.
        if (mob instanceof final Warden warden) {
            warden.clearAnger(player);
        }
    }
}
