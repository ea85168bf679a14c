/*
 * J6: with redis.enabled the plugin's heartbeat goes over the Redis server on this machine
 * (127.0.0.1:6379), and /torvaren names the Redis bus (StartTest sees the in-process bus).
 */
package net.torvaren.core.admin;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.torvaren.core.TestServer;
import net.torvaren.shared.status.NetworkStatusService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisPubSub;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Listens on the status channel of the local Redis from a background thread, then starts the
 * plugin with Redis turned on under a random server id. It passes once /torvaren names the Redis
 * bus and a message carrying that id arrives within five seconds.
 */
class BusFromConfigTest {

    @TempDir
    Path folder;

    @Test
    void heartbeatTravelsOverRedis() throws Exception {
        // A random eight-character suffix lets the listener ignore heartbeats from other servers
        // on the same Redis.
        String id = "bus-" + UUID.randomUUID().toString().substring(0, 8);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String text) {
                // Matches the JSON field exactly as serialized, with no spaces around the colon.
                if (text.contains("\"sourceServer\":\"" + id + "\"")) heard.add(text);
            }
        };
        try (JedisPooled redis = new JedisPooled("127.0.0.1", 6379)) {
            // subscribe blocks until unsubscribed, so it runs on its own virtual thread.
            Thread.ofVirtual().start(() -> redis.subscribe(listener, NetworkStatusService.CHANNEL));
            try (TestServer server = TestServer.start(folder,
                    "server-id: " + id + "\nredis:\n  enabled: true\n  host: 127.0.0.1\n  port: 6379\n", new String[0])) {
                server.run("/torvaren");
                assertTrue(server.printed("message bus: RedisMessageBus"), String.join("\n", server.output()));
                // poll waits up to five seconds and returns null if nothing arrived.
                assertNotNull(heard.poll(5, TimeUnit.SECONDS), "no heartbeat of " + id + " on Redis");
            } finally {
                // Ends the blocking subscribe before the Redis client closes.
                listener.unsubscribe();
            }
        }
    }
}
