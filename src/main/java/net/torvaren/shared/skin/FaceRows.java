/*
 * Builds the chat lines that show a player's face beside numbered texts. texts merges the
 * configured and the overriding strings into one map, sorted by row. texts returns strings while
 * compose takes components, so the strings have to become components in between. compose lays them
 * out row by row next to the face's eight lines, and join glues the result into one component with
 * newlines between the lines.
 */
package net.torvaren.shared.skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.torvaren.api.skin.ChatFace;

/**
 * Assembling the lines that are sent to a player.
 *
 * <p>A {@link ChatFace} is eight rows of pixels. Numbered texts stand
 * beside them, row {@code n} next to face row {@code n}.</p>
 */
public final class FaceRows {

    /**
     * The highest row number a text may have.
     */
    public static final int MAX_ROWS = 16;

    /**
     * A key: two or more segments of lower case letters, digits, {@code _}
     * and {@code -}, joined by dots.
     */
    public static final Pattern KEY = Pattern.compile("[a-z0-9_-]+(\\.[a-z0-9_-]+)+");

    /**
     * Throws so the class has no instances.
     */
    private FaceRows() {
        throw new AssertionError();
    }

    /**
     * The rows to send, each a finished {@link Component}.
     *
     * <p>Rows 1 to 8 carry the face when there is one; a text of the same
     * row follows it after the gap. Rows up to the highest numbered text are
     * sent; a row without face and text is an empty line.</p>
     *
     * @param face       the eight rows of the player's face, or {@code null}
     * @param separator  the symbol the face is drawn with
     * @param mediaGap   what sits between face and text, or {@code null}
     *                   for nothing
     * @param texts      the texts by row; rows outside 1..{@link #MAX_ROWS}
     *                   are ignored
     * @param leadingBlank a blank line before everything
     * @param trailingBlank a blank line after everything
     * @return the lines to send, in order
     */
    public static List<Component> compose(
        ChatFace face,
        String separator,
        String mediaGap,
        Map<Integer, Component> texts,
        boolean leadingBlank,
        boolean trailingBlank
    ) {
        // The row count is eight when there is a face, raised to the highest text row in
        // 1..MAX_ROWS. Example: a face with texts at rows 3, 12 and 20 gives 12 rows, since 20 is
        // out of range. No face and no texts give 0 rows, leaving only the optional blank lines.
        var rows = face == null ? 0 : 8;
        for (var row : texts.keySet()) {
            if (row >= 1 && row <= MAX_ROWS) {
                rows = Math.max(rows, row);
            }
        }
        var lines = new ArrayList<Component>();
        if (leadingBlank) {
            lines.add(Component.empty());
        }
        var media = mediaGap == null ? "" : mediaGap;
        for (var row = 1; row <= rows; row++) {
            var bearsFace = face != null && row <= 8;
            var text = texts.get(row);

            // Rows are numbered from 1 while face.line is called with a zero-based index, hence
            // row - 1.
            Component line = bearsFace ? face.line(row - 1, separator) : Component.empty();
            // In the example above, row 3 becomes the face line, then the gap, then the text. Rows
            // 9 to 11 are empty lines, and row 12 is the text alone, with no gap in front of it.
            if (text != null) {
                line = bearsFace
                    ? Component.text().append(line).append(Component.text(media)).append(text).build()
                    : text;
            }

            lines.add(line);
        }
        if (trailingBlank) {
            lines.add(Component.empty());
        }
        // Unmodifiable copy, in row order after the optional leading blank.
        return List.copyOf(lines);
    }

    /**
     * The configured texts merged with the overrides.
     *
     * <p>Rows outside 1..{@link #MAX_ROWS} and blank configured texts are
     * ignored. An override replaces the configured text of its row; a blank
     * override removes the row.</p>
     */
    public static Map<Integer, String> texts(Map<Integer, String> defaults, Map<Integer, String> file) {
        // A TreeMap keeps the rows ascending, whatever order the two input maps iterate in.
        var merged = new TreeMap<Integer, String>();
        defaults.forEach((row, text) -> {
            if (row >= 1 && row <= MAX_ROWS && text != null && !text.isBlank()) {
                merged.put(row, text);
            }
        });
        // Overrides are applied after the defaults, so they win. Example: defaults {1: a, 2: b}
        // and overrides {2: blank, 3: c} give {1: a, 3: c}.
        file.forEach((row, text) -> {
            if (row < 1 || row > MAX_ROWS) {
                return;
            }
            if (text == null || text.isBlank()) {
                merged.remove(row);
            } else {
                merged.put(row, text);
            }
        });
        return merged;
    }

    /**
     * Joins the lines into one component, separated by newlines.
     */
    public static Component join(List<Component> lines) {
        // Newlines go only between lines, none after the last one.
        return Component.join(JoinConfiguration.newlines(), lines);
    }
}
