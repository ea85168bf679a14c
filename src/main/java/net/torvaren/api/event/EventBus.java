package net.torvaren.api.event;

import java.util.function.Consumer;

/**
 * Torvaren's event bus: a shared channel for publishing and receiving
 * {@link TorvarenEvent}s without depending on a specific messaging system.
 */
public interface EventBus {

    /**
     * Subscribes to a given event type. The listener is invoked for published
     * events of this type.
     *
     * @param type     the event type to listen to
     * @param listener the callback for received events
     * @param <E>      the event type
     * @return a {@link Subscription} to cancel the subscription
     */
    <E extends TorvarenEvent> Subscription subscribe(Class<E> type, Consumer<? super E> listener);

    /**
     * Publishes an event on the channel.
     *
     * @param event the event to publish
     */
    void publish(TorvarenEvent event);
}
