/*
 * The message bus over Redis pub/sub (Jedis), used when redis.enabled is true. A publish sends the
 * NetworkMessage envelope as JSON (Gson) on the Redis channel of the same name, carrying this
 * server's id as sourceServer; every server subscribed to that channel, this one included,
 * decodes it back. Each subscribe holds its own Redis connection on a virtual thread and returns
 * once Redis has confirmed the subscription (or after five seconds). close unsubscribes, stops
 * delivery and closes the connection pool. A subscription that loses its connection is not
 * renewed.
 */
package net.torvaren.shared.messaging;

import com.google.gson.Gson;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.messaging.NetworkMessage;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisPubSub;

/**
 * A bus shared by every server connected to the same Redis.
 */
public final class RedisMessageBus implements MessageBus {

    private static final Logger LOGGER = Logger.getLogger(RedisMessageBus.class.getName());

    private final Gson gson = new Gson();
    private final String serverId;
    private final JedisPooled jedis;
    private final List<JedisPubSub> subscriptions = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    /** An empty password means Redis asks for none. */
    public RedisMessageBus(String serverId, String host, int port, String password) {
        this.serverId = serverId;
        this.jedis = new JedisPooled(host, port, null, password.isEmpty() ? null : password);
    }

    @Override
    public void publish(String channel, String payloadJson) {
        if (closed) return;
        jedis.publish(channel, gson.toJson(new NetworkMessage(
                UUID.randomUUID().toString(), channel, serverId, System.currentTimeMillis(), payloadJson)));
    }

    @Override
    public void subscribe(String channel, Consumer<NetworkMessage> handler) {
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub pubSub = new JedisPubSub() {
            @Override
            public void onSubscribe(String name, int count) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String name, String text) {
                if (closed) return;
                // A failure is logged, since an exception here would end the subscription.
                try {
                    handler.accept(gson.fromJson(text, NetworkMessage.class));
                } catch (RuntimeException failed) {
                    LOGGER.log(Level.WARNING, "Bus handler failed on " + name, failed);
                }
            }
        };
        subscriptions.add(pubSub);
        Thread.ofVirtual().name("torvaren-bus-" + channel).start(() -> {
            try {
                jedis.subscribe(pubSub, channel);
            } catch (RuntimeException failed) {
                if (!closed) LOGGER.log(Level.WARNING, "Redis subscription to " + channel + " ended", failed);
            } finally {
                subscribed.countDown();
            }
        });
        try {
            subscribed.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        closed = true;
        for (JedisPubSub pubSub : subscriptions) {
            if (pubSub.isSubscribed()) pubSub.unsubscribe();
        }
        jedis.close();
    }

    @Override
    public String serverId() {
        return serverId;
    }
}
