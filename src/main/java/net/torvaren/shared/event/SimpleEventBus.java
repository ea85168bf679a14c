/*
 * Delivers each published event to every handler whose registered type the event is an instance
 * of, subtypes included, in registration order. The handler list is copy-on-write, so a handler
 * may subscribe or unsubscribe during a publish without disturbing the loop in progress. The
 * returned subscription removes the record it added.
 */
package net.torvaren.shared.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.torvaren.api.event.EventBus;
import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.event.Subscription;

public final class SimpleEventBus implements EventBus {

    private static final Logger LOGGER = Logger.getLogger(SimpleEventBus.class.getName());

    private final List<Handler<?>> handlers = new CopyOnWriteArrayList<>();

    @Override
    public <E extends TorvarenEvent> Subscription subscribe(Class<E> type, Consumer<? super E> handler) {
        Handler<E> registered = new Handler<>(type, handler);
        handlers.add(registered);
        return () -> handlers.remove(registered);
    }

    @Override
    public void publish(TorvarenEvent event) {
        for (Handler<?> handler : handlers) {
            if (!handler.type().isInstance(event)) {
                continue;
            }

            try {
                // A runtime exception from one handler is logged and the loop continues, so later
                // handlers still receive the event.
                handler.accept(event);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Event handler failed for " + event.getClass().getSimpleName(), e);
            }
        }
    }

    private record Handler<E extends TorvarenEvent>(Class<E> type, Consumer<? super E> consumer) {

        void accept(TorvarenEvent event) {
            consumer.accept(type.cast(event));
        }
    }
}
