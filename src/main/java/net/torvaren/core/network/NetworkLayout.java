/*
 * Pure arithmetic for the network overview inventory: how many pages a server count needs, how
 * many rows one page takes, and which chest slots hold its servers. NetworkMenu sizes the
 * inventory with rows, places the server buttons at slots, and draws each card's fill bar with
 * filled.
 */
package net.torvaren.core.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The overview's shape, kept apart from the inventory so it can be reasoned about without one.
 *
 * <p>A page is capped at sixteen servers, laid out two slots apart.
 */
public final class NetworkLayout {

    /** Columns in a chest. */
    public static final int COLUMNS = 9;

    /** Servers per content row. One empty slot between them. */
    public static final int PER_ROW = 4;

    /** At most this many content rows, between the summary row and the bottom bar. */
    public static final int MAX_CONTENT_ROWS = 4;

    public static final int PER_PAGE = PER_ROW * MAX_CONTENT_ROWS;

    private NetworkLayout() {
        throw new AssertionError();
    }

    /** How many pages a network of this size fills. Always at least one. */
    public static int pages(int servers) {
        // Ceiling division: 17 servers give (17 + 15) / 16 = 2 pages, and 0 servers still give one
        // empty page.
        return Math.max(1, (servers + PER_PAGE - 1) / PER_PAGE);
    }

    /** Content rows a page needs: enough for its servers, never fewer than one. */
    public static int contentRows(int serversOnPage) {
        // Also a ceiling division, by four: 5 servers need two rows, and an empty page still gets
        // one.
        return Math.max(1, (serversOnPage + PER_ROW - 1) / PER_ROW);
    }

    /** Total rows: the summary, the content, and the bar. */
    public static int rows(int serversOnPage) {
        // A page is therefore three to six rows tall, which stays within a chest's six-row limit.
        return contentRows(serversOnPage) + 2;
    }

    /**
     * Slots for a page's servers, in reading order.
     *
     * <p>A row that holds fewer than four is centred, so a short page is not left pressed against
     * one side of the frame.
     */
    public static List<Integer> slots(int serversOnPage) {
        // Rejecting more than sixteen keeps every slot in rows 1 to 4, above the bottom bar.
        if (serversOnPage < 0 || serversOnPage > PER_PAGE) {
            throw new IllegalArgumentException("between 0 and " + PER_PAGE + " servers fit on a page");
        }
        List<Integer> slots = new ArrayList<>(serversOnPage);
        int remaining = serversOnPage;
        int row = 1;
        while (remaining > 0) {
            int inRow = Math.min(PER_ROW, remaining);
            // The middle column is 9 / 2 = 4, and a row of n servers spans 2(n - 1) columns, so it
            // starts n - 1 columns left of the middle. Four servers use columns 1, 3, 5 and 7, and
            // a single server sits at column 4.
            int start = COLUMNS / 2 - (inRow - 1);
            for (int i = 0; i < inRow; i++) {
                // Row 1 is the first content row because row 0 holds the summary; the third server
                // of a full first row lands in 9 + 1 + 4 = 14.
                slots.add(row * COLUMNS + start + i * 2);
            }
            remaining -= inRow;
            row++;
        }
        return List.copyOf(slots);
    }

    /**
     * Filled segments of a bar, rounded, but anything above empty shows at least one.
     */
    public static int filled(int value, int max, int segments) {
        // A zero or negative maximum would divide by zero or flip the ratio, so it yields an empty
        // bar.
        if (max <= 0) {
            return 0;
        }
        // The ratio is capped at 1, so an overfilled server shows a full bar; 25 of 50 with ten
        // segments gives 5.
        int filled = (int) Math.round(Math.min(1.0D, (double) value / max) * segments);
        // One player on a 200-slot server rounds 0.5 down to 0 under Math.round's half-up rule on
        // 0.05 * 10, so it is raised to a single segment.
        return value > 0 && filled == 0 ? 1 : filled;
    }
}
