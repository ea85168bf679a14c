/*
 * Provides a Paper look goal that keeps a mob's gaze from settling on a nearby vanished player.
 * The goal runs when someone is vanished, the mob has no target, and the closest non-spectator
 * within RANGE is vanished. It then turns the mob's head toward random points around its eyes,
 * picking a new point every 30 to 89 ticks. It claims only the LOOK type, so movement and other
 * goals keep running.
 */
package net.torvaren.core.vanish;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;

import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Keeps a mob looking around naturally whilst the nearest player is vanished.
 *
 * <p>Its sole purpose is to look around. It keeps mobs from staring at a vanished
 * player, which would otherwise give the player away.
 *
 * <p>Everything else the mob does is for the game to decide.
 */
final class VanishLookGoal implements Goal<Mob> {

    /** Distance within which a player counts as near the mob. */
    static final double RANGE = 12.0;
    /**
     * Comparing squared distances avoids a square root. 12 × 12 = 144, so a player exactly 12
     * blocks away does not count as near.
     */
    private static final double RANGE_SQUARED = RANGE * RANGE;
    private static final int MIN_FOCUS_TICKS = 30;
    private static final int MAX_FOCUS_TICKS = 90;

    private final GoalKey<Mob> key;
    private final Mob mob;
    private final VanishService vanish;

    private Location focus;
    private int focusTicks;

    VanishLookGoal(final GoalKey<Mob> key, final Mob mob, final VanishService vanish) {
        this.key = key;
        this.mob = mob;
        this.vanish = vanish;
    }

    @Override
    public boolean shouldActivate() {
        // The cheap checks come first, so the per-player distance scan runs only when someone is
        // vanished and the mob has no target.
        return vanish.any() && mob.getTarget() == null && nearestIsVanished();
    }

    @Override
    public boolean shouldStayActive() {
        // The conditions are checked again on every evaluation, so the goal ends once the mob
        // gains a target or a visible player becomes the nearest.
        return shouldActivate();
    }

    @Override
    public void start() {
        pickFocus();
    }

    @Override
    public void stop() {
        focus = null;
    }

    @Override
    public void tick() {
        // The counter is decreased before the test, so a focus drawn with 30 ticks is held for 30
        // ticks before a new point is picked.
        if (focus == null || --focusTicks <= 0) {
            pickFocus();
        }
        mob.lookAt(focus);
    }

    @Override
    public GoalKey<Mob> getKey() {
        return key;
    }

    @Override
    public EnumSet<GoalType> getTypes() {
        return EnumSet.of(GoalType.LOOK);
    }

    private boolean nearestIsVanished() {
        final Location origin = mob.getLocation();
        Player nearest = null;
        // Starting from the squared range limit means only players strictly inside RANGE can
        // become nearest.
        double best = RANGE_SQUARED;

        for (final Player player : mob.getWorld().getPlayers()) {
            // A spectator is not present, however close he may be.
            if (player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            final double distance = player.getLocation().distanceSquared(origin);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }

        // If a visible player is closer than the vanished one, this is false and the mob looks
        // around normally.
        return nearest != null && vanish.vanished(nearest);
    }

    /** A fixed point looks dead; the gaze wanders like a living thing's would. */
    private void pickFocus() {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // Looking slightly above and below as well, not only around.
        final double angle = random.nextDouble(Math.PI * 2.0);
        // The horizontal part has length 1 and the vertical offset lies in [-0.3, 0.3). Multiplied
        // by 6, this gives a point about 6 blocks out and up to 1.8 blocks above or below the
        // eyes.
        final Vector direction = new Vector(
                Math.cos(angle),
                random.nextDouble(-0.3, 0.3),
                Math.sin(angle)).multiply(6);

        focus = mob.getEyeLocation().add(direction);
        // The upper bound is exclusive, so the hold is 30 to 89 ticks, about 1.5 to 4.5 seconds at
        // 20 ticks per second.
        focusTicks = random.nextInt(MIN_FOCUS_TICKS, MAX_FOCUS_TICKS);
    }
}
