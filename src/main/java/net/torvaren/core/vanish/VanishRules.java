/*
 * Holds the visibility decision and the level parsing as static functions of plain values, with no
 * Bukkit types. canSee answers a single viewer–target question, and level turns a set of granted
 * permission strings into the level that canSee compares. The private constructor throws, so the
 * class is never instantiated.
 */
package net.torvaren.core.vanish;

/**
 * Pure decision logic for vanish visibility, detached from Bukkit.
 *
 * <p>"May this viewer see that player?" has exactly one definition, and it lives
 * here. Keeping it off the Bukkit types means it can be exercised without a
 * running server.
 */
public final class VanishRules {

    public static final String LEVEL_PREFIX = "torvaren.vanish.level.";

    private VanishRules() {
        throw new AssertionError();
    }

    /**
     * May the viewer see the target?
     *
     * @param self           whether the two are the same player — you always see yourself
     * @param targetLevel    the target's concealment level, or {@code null} if not vanished
     * @param viewerMaySee   whether the viewer may see vanished players at all
     * @param viewerLevel    the viewer's level
     */
    public static boolean canSee(final boolean self,
                                 final Integer targetLevel,
                                 final boolean viewerMaySee,
                                 final int viewerLevel) {
        // Players who are not vanished, and oneself, are always visible.
        if (targetLevel == null || self) {
            return true;
        }
        // For example, a viewer allowed to see vanished players with level 2 cannot see a level 3
        // target, but can see one at level 2.
        return viewerMaySee && viewerLevel >= targetLevel;
    }

    /**
     * The effective vanish level carried by one set of granted permissions.
     *
     * <p>The highest {@code torvaren.vanish.level.N} granted wins; without any
     * level grant the level is {@code 1}. A malformed grant is ignored rather than
     * treated as an error.
     */
    public static int level(final Iterable<String> grantedPermissions) {
        // The base is 1, and Math.max never goes below it, so a grant of level.0 or a negative
        // level still gives 1.
        int level = 1;
        for (final String permission : grantedPermissions) {
            if (permission == null || !permission.startsWith(LEVEL_PREFIX)) {
                continue;
            }
            try {
                // For example, grants level.3, level.x and level.5 give 5. The level.x grant, or a
                // number too large for an int, throws NumberFormatException and is skipped.
                level = Math.max(level,
                        Integer.parseInt(permission.substring(LEVEL_PREFIX.length())));
            } catch (final NumberFormatException ignored) {
                // A malformed grant neither raises nor lowers anything.
            }
        }
        return level;
    }
}
