/*
 * Picks the message bus for this server from the core configuration: the Redis bus when
 * redis.enabled is true, otherwise the in-process bus that only reaches this server's own
 * subscribers.
 */
package net.torvaren.shared.messaging;

import net.torvaren.api.messaging.MessageBus;
import net.torvaren.shared.config.CoreConfig;

/**
 * Creates the {@link MessageBus} the configuration asks for.
 */
public final class MessageBusFactory {

    private MessageBusFactory() {}

    /** The Redis bus when Redis is enabled, else the in-process bus; both publish as the server id. */
    public static MessageBus create(CoreConfig config) {
        return config.redisEnabled()
                ? new RedisMessageBus(config.serverId(), config.redisHost(), config.redisPort(), config.redisPassword())
                : new LocalMessageBus(config.serverId());
    }
}
