package net.torvaren.api.event;

/**
 * Marker interface for all events on the Torvaren event bus.
 */
public interface TorvarenEvent {
}
