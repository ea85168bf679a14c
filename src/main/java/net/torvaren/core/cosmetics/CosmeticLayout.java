/*
 * Slot arithmetic of the cosmetics menus. categorySlots centres up to 14 category icons in one row
 * (7 or fewer) or two rows starting at firstRow: the first row takes the larger half, up to four
 * icons in a row stand one column apart, and an even row of six leaves the middle column free, so
 * every row is symmetric. pages counts category pages, at least one, and itemSlots lists the
 * inner seven columns of the given number of rows below the top row.
 */
package net.torvaren.core.cosmetics;

import java.util.ArrayList;
import java.util.List;

/** Where the cosmetics menus put their icons. */
public final class CosmeticLayout {

    private static final int COLUMNS = 9;
    private static final int ROW = 7;

    private CosmeticLayout() {
        throw new AssertionError();
    }

    /** Slots for {@code count} category icons (at most 14), in rows from {@code firstRow} down. */
    public static List<Integer> categorySlots(int count, int firstRow) {
        List<Integer> slots = new ArrayList<>(count);
        // Eight to fourteen icons split into two rows, the first taking the odd one: 11 gives 6 + 5.
        int first = count > ROW ? (count + 1) / 2 : count;
        row(slots, firstRow, first);
        row(slots, firstRow + 1, count - first);
        return slots;
    }

    private static void row(List<Integer> slots, int row, int count) {
        for (int i = 0; i < count; i++) {
            int column;
            if (count <= 4) {
                // Two apart around the middle column: three give columns 2, 4 and 6.
                column = COLUMNS / 2 - (count - 1) + i * 2;
            } else if (count % 2 == 0) {
                // Six give columns 1, 2, 3, 5, 6 and 7.
                column = (COLUMNS - 1 - count) / 2 + i + (i >= count / 2 ? 1 : 0);
            } else {
                column = (COLUMNS - count) / 2 + i;
            }
            slots.add(row * COLUMNS + column);
        }
    }

    /** The number of pages for {@code size} items, {@code perPage} to a page; at least 1. */
    public static int pages(int size, int perPage) {
        return Math.max(1, (size + perPage - 1) / perPage);
    }

    /** Columns 1 to 7 of rows 1 to {@code rows}, row by row: 28 slots for four rows. */
    public static List<Integer> itemSlots(int rows) {
        List<Integer> slots = new ArrayList<>(rows * ROW);
        for (int row = 1; row <= rows; row++) {
            for (int column = 1; column <= ROW; column++) {
                slots.add(row * COLUMNS + column);
            }
        }
        return slots;
    }
}
