package net.torvaren.api.event;

/**
 * A handle on one event subscription. The handle stays valid until it is
 * actively cancelled.
 */
@FunctionalInterface
public interface Subscription {

    /** Cancels the subscription. */
    void unsubscribe();
}
