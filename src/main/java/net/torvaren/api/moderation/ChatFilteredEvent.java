/*
 * Mutable event fired after a chat check, holding the message, the filter result, the server, and
 * a cancel flag that listeners set. Only the flag changes after construction.
 */
package net.torvaren.api.moderation;

import java.util.Objects;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player message was checked by the chat filter. A listener may cancel it.
 */
public final class ChatFilteredEvent implements TorvarenEvent {

    private final ChatMessage message;
    private final ChatFilterResult result;
    private final String server;
    /**
     * Volatile, so a cancel set by a listener on one thread is seen by code that reads cancelled
     * on another.
     */
    private volatile boolean cancelled;

    public ChatFilteredEvent(ChatMessage message, ChatFilterResult result, String server) {
        this.message = Objects.requireNonNull(message, "message");
        this.result = Objects.requireNonNull(result, "result");
        // A null server becomes empty, while message and result are required.
        this.server = server == null ? "" : server;
    }

    /** The message that was checked. */
    public ChatMessage message() {
        return message;
    }

    /** What the filter decided, every rule that fired and whether it blocked. */
    public ChatFilterResult result() {
        return result;
    }

    /** The server, empty when unknown. */
    public String server() {
        return server;
    }

    /** Whether a listener cancelled the event. */
    public boolean cancelled() {
        return cancelled;
    }

    /**
     * Either value may be set, so a later listener can undo an earlier cancel. Nothing here ties
     * the flag to result().blocked().
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
