/*
 * Describes where a player stands: the level, the XP earned inside it, and the XP the next step
 * costs. The of factory derives that cost from the linear requirement formula, and remaining and
 * fraction turn the pair into values for display.
 */
package net.torvaren.api.level;

/**
 * Where a player stands on the level scale, with the progress inside the current level.
 *
 * <p>Each level needs a flat 250 XP more than the one before, so level {@code n} costs
 * {@code 500 + 250 * n} XP.
 *
 * @param level    the current level
 * @param xp       XP earned toward the next level
 * @param required the XP the next level costs
 */
public record LevelProgress(int level, long xp, long required) {

    /** The highest level. */
    public static final int MAX_LEVEL = 1_000_000;

    /**
     * The XP one level costs.
     *
     * @param level the level being climbed out of
     */
    public static long requirement(int level) {
        // Long arithmetic keeps the result exact for any int level. For example, level 0 costs 500
        // XP and level 4 costs 500 + 1000 = 1500 XP.
        return 500L + 250L * level;
    }

    /**
     * The progress at an exact level and position inside it, with the requirement derived.
     */
    public static LevelProgress of(int level, long xp) {
        return new LevelProgress(level, xp, requirement(level));
    }

    /**
     * The XP still needed for the next level, never negative.
     */
    public long remaining() {
        // Clamped at zero, so XP that overshoots the requirement (for example 1700 of 1500)
        // reports 0 rather than -200.
        return Math.max(0, required - xp);
    }

    /**
     * The position inside the current level as a fraction of the next level's cost, always
     * between 0 and 1, for a progress bar.
     */
    public double fraction() {
        // A zero or negative requirement counts as full, which avoids dividing by it. Otherwise
        // 750 of 1500 gives 0.5, and results outside the range are clamped into 0 to 1.
        return required <= 0 ? 1.0 : Math.clamp((double) xp / required, 0.0, 1.0);
    }
}
