/*
 * Immutable snapshot of one whole queue. A null or blank display name falls back to the target's
 * name, which QueueTarget has already lowercased, so a "Skywars" group with no display name shows
 * "skywars". The entry list is copied; size is a separate field, and empty() reads only that
 * field.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.Objects;

/**
 * A queue as it stands right now — the whole line, not one player's place in it.
 *
 * @param target      which queue this is.
 * @param displayName what players are shown; falls back to {@code target.name()} when null or blank.
 * @param size        how many entries are waiting.
 * @param players     how many <em>players</em> they add up to, party members included.
 * @param entries     the line itself.
 */
public record QueueInfo(
        QueueTarget target,
        String displayName,
        int size,
        int players,
        boolean paused,
        List<QueueEntry> entries) {

    public QueueInfo {
        Objects.requireNonNull(target, "target");
        displayName = displayName == null || displayName.isBlank() ? target.name() : displayName;
        entries = List.copyOf(entries);
    }

    /** {@code true} when nobody is waiting. */
    public boolean empty() {
        return size == 0;
    }
}
