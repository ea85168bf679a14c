/*
 * Carries the founder, name and tag of a clan about to be founded, with a cancel flag that
 * listeners may set. The fields are set once in the constructor; only the flag changes afterwards.
 */
package net.torvaren.api.social;

import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * Cancellable announcement sent before a clan is founded.
 */
public final class ClanCreateEvent implements TorvarenEvent, Cancellable {

    private final UUID founder;
    private final String name;
    private final String tag;
    /**
     * Volatile, so a cancel set by a listener on one thread is seen by a reader on another; it
     * starts false.
     */
    private volatile boolean cancelled;

    public ClanCreateEvent(UUID founder, String name, String tag) {
        this.founder = founder;
        this.name = name;
        this.tag = tag;
    }

    public UUID founder() {
        return founder;
    }

    public String name() {
        return name;
    }

    public String tag() {
        return tag;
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
