/*
 * Declares asynchronous delivery of staff alerts, staff chat and broadcasts, each answering a
 * Delivery that says whether a route existed. The convenience forms first build a StaffAlert with
 * the default permission or a StaffChat. As a result, an invalid source, author or message throws
 * at the call itself rather than failing the returned future.
 */
package net.torvaren.api.admin;

import java.util.concurrent.CompletableFuture;

/**
 * Network-wide staff alerts, staff chat and broadcasts.
 */
public interface NotificationService {

    /**
     * Announces something to the staff holding the alert's permission.
     *
     * <p>The returned {@link Delivery} says whether the alert had a route.</p>
     */
    CompletableFuture<Delivery> notifyStaff(StaffAlert alert);

    /** A staff alert of the standard permission. */
    default CompletableFuture<Delivery> notifyStaff(String source, NoticeText text) {
        return notifyStaff(StaffAlert.of(source, text));
    }

    /**
     * Sends a line of staff chat.
     */
    CompletableFuture<Delivery> staffChat(StaffChat chat);

    /** Sends a line of staff chat by the given author. */
    default CompletableFuture<Delivery> staffChat(String author, String message) {
        return staffChat(new StaffChat(author, message));
    }

    /**
     * Shows a message to everyone of the network, or to one part of it.
     */
    CompletableFuture<Delivery> broadcast(Broadcast broadcast);
}
