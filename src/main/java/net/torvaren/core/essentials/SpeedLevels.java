/*
 * Turns a /speed level into the value Bukkit takes for walk and fly speed. Level 1 is the vanilla
 * default (0.2 walking, 0.1 flying) and level 10 the maximum of 1.0, with the levels between spread
 * evenly; "reset" is level 1.
 */
package net.torvaren.core.essentials;

import java.util.Optional;

/** The speed levels of {@code /speed <1-10|reset>}. */
public final class SpeedLevels {

    private static final int MAX = 10;
    private static final double WALK_DEFAULT = 0.2;
    private static final double FLY_DEFAULT = 0.1;

    private SpeedLevels() {
        throw new AssertionError();
    }

    /** A level from 1 to 10, "reset" as 1; anything else is empty. */
    public static Optional<Integer> parse(String input) {
        if (input.equalsIgnoreCase("reset")) {
            return Optional.of(1);
        }
        try {
            int level = Integer.parseInt(input);
            return level >= 1 && level <= MAX ? Optional.of(level) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** The Bukkit speed for a level; level 1 gives the default, level 10 gives 1.0. */
    public static float value(int level, boolean flying) {
        double base = flying ? FLY_DEFAULT : WALK_DEFAULT;
        return (float) (base + (1.0 - base) * (level - 1) / (MAX - 1));
    }
}
