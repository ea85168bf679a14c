/*
 * Reports the outcome of a NotificationService call; delivered() is true only for DELIVERED.
 */
package net.torvaren.api.admin;

/**
 * Whether a notification had somewhere to go.
 */
public enum Delivery {

    /** Handed on for delivery. */
    DELIVERED,

    /** There was no route to deliver it on. */
    NO_ROUTE;

    /** Whether it was delivered. */
    public boolean delivered() {
        return this == DELIVERED;
    }
}
