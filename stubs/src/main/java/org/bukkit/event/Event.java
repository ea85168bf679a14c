/* Stand-in for Bukkit's Event: the base of every event the stand-in server's event bus calls. */
package org.bukkit.event;

public abstract class Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }

    /** Bukkit's per-class handler list; the stand-in bus keeps its own registry, so one shared list serves. */
    public HandlerList getHandlers() { return HANDLERS; }

    /** Allow/deny/default of some events. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
