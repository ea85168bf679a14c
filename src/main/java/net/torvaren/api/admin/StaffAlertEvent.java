/*
 * Event wrapping a received StaffAlert with the server it came from; the alert is required, and a
 * null server becomes an empty string.
 */
package net.torvaren.api.admin;

import java.util.Objects;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A {@link StaffAlert} arrived on this server.
 *
 * @param alert  the alert
 * @param server the server the alert was published from; empty when unknown
 */
public record StaffAlertEvent(StaffAlert alert, String server) implements TorvarenEvent {

    public StaffAlertEvent {
        Objects.requireNonNull(alert, "alert");
        server = server == null ? "" : server;
    }
}
