/*
 * Builds and recognizes team names made of a fixed prefix, a four-digit order and the player name.
 * The sortKey method inverts and clamps the weight so heavier ranks get smaller numbers. The
 * isManaged method checks only the prefix and the four digit positions, which is how the tab list
 * tells its own teams from others.
 */
package net.torvaren.core.tablist;

/**
 * Fixed-width team names that sort tab entries by display weight. Clients
 * order tab entries by their teams' names, so zero-padding the inverted
 * weight makes name order the rank order: higher weight comes first, and
 * within a weight entries are sorted by player name.
 */
public final class TeamSortKeys {

    /** The order of weight zero; higher weights sort before it. */
    private static final int BASE_ORDER = 1000;

    /** Highest inverted weight, lower weights clamp to it. */
    private static final int MAX_ORDER = 9999;

    /** Prefix all managed team names share. */
    private static final String MANAGED_PREFIX = "psm";

    private static final int ORDER_DIGITS = 4;

    private TeamSortKeys() {
        throw new AssertionError();
    }

    /** The zero-padded team name for an entry of that weight. */
    public static String sortKey(int weight, String name) {
        // Long arithmetic rules out overflow for extreme weights. Weight 50 gives order 950,
        // written as 0950; weight 0 gives 1000; weight 1500 clamps to 0, and weight -9500 clamps
        // to 9999.
        var order = Math.clamp((long) BASE_ORDER - weight, 0, MAX_ORDER);
        return MANAGED_PREFIX + "%04d".formatted(order) + name;
    }

    /** Whether a team name belongs to the manager and may be replaced. */
    public static boolean isManaged(String teamName) {
        // Too-short names are rejected before charAt, so the digit loop stays within bounds.
        if (teamName.length() < MANAGED_PREFIX.length() + ORDER_DIGITS
                || !teamName.startsWith(MANAGED_PREFIX)) {
            return false;
        }
        for (int i = MANAGED_PREFIX.length(); i < MANAGED_PREFIX.length() + ORDER_DIGITS; i++) {
            if (!Character.isDigit(teamName.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
