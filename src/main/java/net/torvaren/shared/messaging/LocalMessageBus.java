/*
 * The in-process message bus used when Redis is off. A publish is wrapped in a NetworkMessage
 * envelope and handed at once, on the publishing thread, to every handler subscribed to that
 * channel on this server, so the server sees its own messages (for example its heartbeat).
 * close drops every subscriber, so nothing is delivered any more.
 */
package net.torvaren.shared.messaging;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.messaging.NetworkMessage;

/**
 * A bus that loops each publish back to this server's own subscribers.
 */
public final class LocalMessageBus implements MessageBus {

    private static final Logger LOGGER = Logger.getLogger(LocalMessageBus.class.getName());

    private final String serverId;
    private final Map<String, List<Consumer<NetworkMessage>>> handlers = new ConcurrentHashMap<>();

    public LocalMessageBus(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public void publish(String channel, String payloadJson) {
        NetworkMessage message = new NetworkMessage(
                UUID.randomUUID().toString(), channel, serverId, System.currentTimeMillis(), payloadJson);
        // A failing handler is logged so the publisher and the other handlers carry on.
        for (Consumer<NetworkMessage> handler : handlers.getOrDefault(channel, List.of())) {
            try {
                handler.accept(message);
            } catch (RuntimeException failed) {
                LOGGER.log(Level.WARNING, "Bus handler failed on " + channel, failed);
            }
        }
    }

    @Override
    public void subscribe(String channel, Consumer<NetworkMessage> handler) {
        handlers.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @Override
    public void close() {
        handlers.clear();
    }

    @Override
    public String serverId() {
        return serverId;
    }
}
