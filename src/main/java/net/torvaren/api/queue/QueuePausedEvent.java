/*
 * Event recording that a queue was paused or resumed and by whom; a null actor is stored as an
 * empty string.
 */
package net.torvaren.api.queue;

import java.util.Objects;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A queue was paused or unpaused.
 */
public record QueuePausedEvent(QueueTarget target, boolean paused, String actor) implements TorvarenEvent {

    public QueuePausedEvent {
        Objects.requireNonNull(target, "target");
        actor = actor == null ? "" : actor;
    }
}
