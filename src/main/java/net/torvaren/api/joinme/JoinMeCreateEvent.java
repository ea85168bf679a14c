/*
 * A mutable, cancellable event that carries the proposed settings of a spot to listeners before
 * creation. The constructor copies the given placeholder and line maps into synchronized wrappers:
 * a LinkedHashMap keeps insertion order and a TreeMap orders lines by row. Listeners therefore
 * change the event's own copies and not the caller's maps. The scalar settings are volatile with
 * guarded setters, so whoever reads the event after publication sees the last accepted value from
 * any thread.
 */
package net.torvaren.api.joinme;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired before a new spot is created — the extension point for addon
 * developers.
 *
 * <p>Listeners may:
 *
 * <ul>
 *   <li><b>change</b> — add placeholders for the spot text, add extra lines,
 *       change the lifetime, the maximum number of joins or the audience</li>
 *   <li><b>cancel</b> — to reject the creation entirely</li>
 * </ul>
 */
public final class JoinMeCreateEvent implements TorvarenEvent, Cancellable {

    private final JoinMeSpot spot;
    private final Map<String, String> placeholders;
    private final Map<Integer, String> lines;
    /**
     * Volatile so a change made by a listener on another thread is visible when the creator reads
     * the event back.
     */
    private volatile Duration lifetime;
    private volatile int maxJoins;
    private volatile JoinMeAudience audience;
    private volatile boolean cancelled;

    public JoinMeCreateEvent(JoinMeSpot spot, Map<String, String> placeholders,
                             Duration lifetime, int maxJoins, JoinMeAudience audience) {
        // Delegates with no extra lines.
        this(spot, placeholders, Map.of(), lifetime, maxJoins, audience);
    }

    public JoinMeCreateEvent(JoinMeSpot spot, Map<String, String> placeholders, Map<Integer, String> lines,
                             Duration lifetime, int maxJoins, JoinMeAudience audience) {
        this.spot = Objects.requireNonNull(spot, "spot");
        // Copying throws if placeholders is null; the synchronized wrapper lets concurrent
        // listeners put entries, but iterating over it needs a synchronized block on the map.
        this.placeholders = Collections.synchronizedMap(new LinkedHashMap<>(placeholders));
        this.lines = Collections.synchronizedMap(new TreeMap<>(lines));
        // The constructor requires a lifetime but does not check that it is positive; only the
        // setter rejects zero and negative values.
        this.lifetime = Objects.requireNonNull(lifetime, "lifetime");
        this.maxJoins = Math.max(0, maxJoins);
        this.audience = audience == null ? JoinMeAudience.NETWORK : audience;
    }

    /** The creator of the spot being created. */
    public UUID creator() {
        return spot.creator();
    }

    /** The spot being created. */
    public JoinMeSpot spot() {
        return spot;
    }

    /** The resolved placeholders — a live, modifiable map. */
    public Map<String, String> placeholders() {
        return placeholders;
    }

    /** Sets or overwrites one placeholder value for the Join-Me text. */
    public void placeholder(String name, String value) {
        // Unlike direct puts into placeholders(), this rejects null names and values.
        placeholders.put(Objects.requireNonNull(name, "key"), Objects.requireNonNull(value, "value"));
    }

    /** The additional lines — a live map, iterated in order of rows. */
    public Map<Integer, String> lines() {
        return lines;
    }

    /** Sets or overwrites one additional line (row {@code 1} is the topmost). */
    public void line(int line, String text) {
        // Rows are 1-based, so 0 or a negative row throws, while gaps between rows are allowed.
        if (line < 1) {
            throw new IllegalArgumentException("rows start at 1");
        }
        lines.put(line, Objects.requireNonNull(text, "text"));
    }

    /** The lifetime. */
    public Duration lifetime() {
        return lifetime;
    }

    /** Sets the lifetime; {@code null}, zero or negative values are ignored. */
    public void lifetime(Duration lifetime) {
        // A rejected value leaves the previous lifetime in place; for example,
        // lifetime(Duration.ZERO) keeps the current value.
        if (lifetime != null && !lifetime.isNegative() && !lifetime.isZero()) {
            this.lifetime = lifetime;
        }
    }

    /** Maximum number of joins; {@code 0} = unlimited. */
    public int maxJoins() {
        return maxJoins;
    }

    /** Sets the maximum number of joins; {@code 0} = unlimited. */
    public void maxJoins(int maxJoins) {
        // Negative values are clamped to 0, so maxJoins(-1) means unlimited here.
        this.maxJoins = Math.max(0, maxJoins);
    }

    /** Who may see and join the future spot. */
    public JoinMeAudience audience() {
        return audience;
    }

    /** Sets the audience; {@code null} is ignored. */
    public void audience(JoinMeAudience audience) {
        if (audience != null) {
            this.audience = audience;
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
