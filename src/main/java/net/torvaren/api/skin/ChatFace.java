/*
 * Holds an 8×8 face as 64 packed RGB ints in row-major order and turns its rows into Adventure
 * text components. The compact constructor checks the size, strips alpha, replaces null with black
 * and freezes the list, so rgb can index it directly. line walks one row and emits one coloured
 * child per run of equal pixels, and lines repeats that for all eight rows. A null source becomes
 * empty; source and fallback are only carried along.
 */
package net.torvaren.api.skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;

/**
 * The face of a player as eight rows of eight RGB pixels, rendered as coloured chat glyphs.
 *
 * <p>Identical neighbouring pixels in a row are merged into one coloured run, which keeps
 * the resulting components small.
 */
public record ChatFace(List<Integer> pixels, String source, boolean fallback) {

    /** The edge length of the face, in pixels. */
    public static final int SIZE = 8;

    /** The glyph used when the caller has no opinion of its own. */
    public static final String SYMBOL = "█";

    public ChatFace {
        Objects.requireNonNull(pixels, "pixels");
        // Exactly 64 entries are required, so a wrong-sized list fails here instead of later
        // inside rgb.
        if (pixels.size() != SIZE * SIZE) {
            throw new IllegalArgumentException("a face has " + SIZE * SIZE + " pixels, got " + pixels.size());
        }
        List<Integer> clean = new ArrayList<>(pixels.size());
        for (Integer rgb : pixels) {
            // Drop any alpha bits; missing pixels become black.
            clean.add(rgb == null ? 0 : rgb & 0xFFFFFF);
        }
        // The cleaned list never holds null, which matters because List.copyOf rejects null
        // elements; the copy makes pixels unmodifiable.
        pixels = List.copyOf(clean);
        source = source == null ? "" : source;
    }

    /** The colour of a face pixel, {@code 0xRRGGBB}. */
    public int rgb(int x, int y) {
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
            throw new IndexOutOfBoundsException("pixel " + x + "," + y + " is outside of the face");
        }
        // Row-major layout: pixel (3, 2) sits at index 2 * 8 + 3 = 19.
        return pixels.get(y * SIZE + x);
    }

    /** The colour of a face pixel. */
    public TextColor color(int x, int y) {
        return TextColor.color(rgb(x, y));
    }

    /**
     * One row of the face as a single component, run-length encoded by colour. The
     * glyph defaults to {@link #SYMBOL}.
     */
    public Component line(int row, String symbol) {
        // A null or empty symbol falls back to SYMBOL, so every run renders at least one visible
        // glyph.
        String glyph = (symbol == null || symbol.isEmpty()) ? SYMBOL : symbol;
        TextComponent.Builder line = Component.text();
        int x = 0;
        while (x < SIZE) {
            int rgb = rgb(x, row);
            int end = x;
            // Extends the run while the next pixel has the same colour; a row A A B B B C C C
            // yields three children of lengths 2, 3 and 3.
            while (end + 1 < SIZE && rgb(end + 1, row) == rgb) {
                end++;
            }
            // The run length is end - x + 1, and a multi-character glyph is repeated that many
            // times as a whole.
            line.append(Component.text(glyph.repeat(end - x + 1), TextColor.color(rgb)));
            x = end + 1;
        }
        return line.build();
    }

    /** Every row of the face, top to bottom, in the given glyph. */
    public List<Component> lines(String symbol) {
        List<Component> lines = new ArrayList<>(SIZE);
        for (int row = 0; row < SIZE; row++) {
            lines.add(line(row, symbol));
        }
        return List.copyOf(lines);
    }

    /** Every row of the face, top to bottom, in {@link #SYMBOL}. */
    public List<Component> lines() {
        return lines(SYMBOL);
    }
}
