/*
 * Event carrying the maintenance switches after a change; the state is required, and the compact
 * constructor turns a null actor into an empty string.
 */
package net.torvaren.api.admin;

import java.util.Objects;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A maintenance switch was changed.
 *
 * @param state the switches as they are now
 * @param actor who changed them; empty when unknown
 */
public record MaintenanceChangedEvent(MaintenanceState state, String actor) implements TorvarenEvent {

    public MaintenanceChangedEvent {
        Objects.requireNonNull(state, "state");
        actor = actor == null ? "" : actor;
    }
}
