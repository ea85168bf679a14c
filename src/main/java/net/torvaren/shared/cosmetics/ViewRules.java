/*
 * Two pure checks decide effect visibility: whether a wearer's effects show at all, and whether a
 * given viewer sees one of them.
 */
package net.torvaren.shared.cosmetics;

/**
 * The rules of who sees which effect, the same on every platform.
 */
public final class ViewRules {

    private ViewRules() {
        throw new AssertionError();
    }

    /**
     * @param vanished  The wearer is vanished.
     * @param spectator The wearer is spectating.
     * @param invisible The wearer is invisible.
     * @param dead      The wearer is dead.
     * @return Whether the wearer's effects are shown at all.
     */
    public static boolean wearerShows(boolean vanished, boolean spectator, boolean invisible, boolean dead) {
        // Any one of the four conditions hides the effects, so all four must be false for them to
        // show.
        return !vanished && !spectator && !invisible && !dead;
    }

    /**
     * @param self           The viewer is the wearer.
     * @param canSeeWearer   The viewer can see the wearer.
     * @param viewerHidesOthers The viewer hides everyone.
     * @param distanceSquared The squared distance between the two.
     * @param range          The range within which the effect is seen.
     * @param filtersAllow   The filters allow the effect.
     * @return Whether the effect is played for the viewer.
     */
    public static boolean viewerSees(boolean self, boolean canSeeWearer, boolean viewerHidesOthers, double distanceSquared, double range, boolean filtersAllow) {
        // The wearer always sees their own effects, skipping visibility, hiding, filters and
        // range.
        if (self) {
            return true;
        }
        // Comparing squares avoids a square root; with range 16, a viewer at squared distance 256
        // still sees the effect and one at 257 does not.
        return canSeeWearer && !viewerHidesOthers && filtersAllow && distanceSquared <= range * range;
    }
}
