/*
 * A non-cancellable event that lets listeners add placeholders and lines before a spot is shown.
 * Like the create event, it copies the given maps into synchronized wrappers, with lines in a
 * TreeMap so they iterate by ascending row, leaving the caller's maps untouched.
 */
package net.torvaren.api.joinme;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired before a Join-Me is displayed. Listeners may add placeholders for the
 * spot text and extra lines.
 */
public final class JoinMePreviewEvent implements TorvarenEvent {

    private final JoinMeSpot spot;
    private final Map<String, String> placeholders;
    private final Map<Integer, String> lines;

    public JoinMePreviewEvent(JoinMeSpot spot, Map<String, String> placeholders, Map<Integer, String> lines) {
        this.spot = Objects.requireNonNull(spot, "spot");
        // Null maps throw here; iterating the wrappers needs a synchronized block on the map
        // itself.
        this.placeholders = Collections.synchronizedMap(new LinkedHashMap<>(placeholders));
        this.lines = Collections.synchronizedMap(new TreeMap<>(lines));
    }

    /** The creator of the spot being shown. */
    public UUID creator() {
        return spot.creator();
    }

    /** The spot being shown. */
    public JoinMeSpot spot() {
        return spot;
    }

    /** The placeholders — a live, modifiable map. */
    public Map<String, String> placeholders() {
        return placeholders;
    }

    /** Sets or overwrites one placeholder value. */
    public void placeholder(String name, String value) {
        placeholders.put(Objects.requireNonNull(name, "key"), Objects.requireNonNull(value, "value"));
    }

    /** The extra lines — a live map, iterated in order of rows. */
    public Map<Integer, String> lines() {
        return lines;
    }

    /**
     * Sets or overwrites an additional line (row {@code 1} is the topmost).
     */
    public void line(int line, String text) {
        // Row 0 and below throw; later rows may skip numbers, so rows 1 and 4 alone are valid.
        if (line < 1) {
            throw new IllegalArgumentException("rows start at 1");
        }
        lines.put(line, Objects.requireNonNull(text, "text"));
    }
}
