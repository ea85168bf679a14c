/*
 * Normalizes a JoinMe's head texture and note rows whenever the record is built, including through
 * withLines, so every instance holds either a texture made only of base64 characters or an empty
 * one, plus a sorted, read-only map of rows 1 to 16.
 */
package net.torvaren.shared.joinme;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Head texture and note lines of a JoinMe.
 *
 * <p>The note has sixteen lines; rows outside that range are dropped and overlong lines are
 * cut to {@link #MAX_LINE} characters.</p>
 */
public record JoinMeLook(String texture, Map<Integer, String> lines) {

    public static final int MAX_TEXTURE = 8192;
    public static final int MAX_LINE = 256;

    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/=\\r\\n]*");

    public static final JoinMeLook NONE = new JoinMeLook("", Map.of());

    public JoinMeLook {
        // A null texture, one longer than MAX_TEXTURE, or one with any character outside the
        // pattern is discarded as a whole rather than cut. Stripping happens only after the length
        // check.
        texture = texture != null && texture.length() <= MAX_TEXTURE && BASE64.matcher(texture).matches()
                ? texture.strip()
                : "";
        lines = cleanLines(lines);
    }

    public static Map<Integer, String> cleanLines(Map<Integer, String> values) {
        Map<Integer, String> clean = new TreeMap<>();
        if (values != null) {
            values.forEach((row, text) -> {
                if (row == null || row < 1 || row > 16 || text == null) return;
                // The TreeMap keeps rows in ascending order, so row 1 is iterated first. A
                // 300-character line keeps its first 256 characters.
                clean.put(row, text.length() > MAX_LINE ? text.substring(0, MAX_LINE) : text);
            });
        }
        return Collections.unmodifiableMap(clean);
    }

    public JoinMeLook withLines(Map<Integer, String> value) {
        return new JoinMeLook(texture, value);
    }

    public boolean hasTexture() {
        return !texture.isEmpty();
    }
}
