package net.torvaren.api.messaging;

import java.util.function.Consumer;

/**
 * The cross-server message bus.
 */
public interface MessageBus {

    /**
     * Publishes a payload to a channel.
     */
    void publish(String channel, String payloadJson);

    /**
     * Subscribes a handler to a channel.
     */
    void subscribe(String channel, Consumer<NetworkMessage> handler);

    /** Releases the connections and stops delivery. */
    void close();

    /** This server's identity, as published messages carry it. */
    String serverId();
}
