package net.torvaren.api.event;

/**
 * An event that may be <em>cancelled</em>. Whether cancellation is honored
 * depends on the publishing system; the common contract is simple: a
 * cancelled event does not proceed.
 */
public interface Cancellable {

    /** {@code true} if the event has been cancelled. */
    boolean isCancelled();

    /** Cancels (or un-cancels) the event. */
    void setCancelled(boolean cancelled);
}
