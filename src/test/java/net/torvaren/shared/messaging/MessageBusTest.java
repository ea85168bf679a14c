/*
 * Tests the buses MessageBusFactory builds from a config.yml: the in-process bus when Redis is off,
 * and Redis buses of two servers against the Redis server on this machine (host and port from the
 * redis.host / redis.port system properties or REDIS_HOST / REDIS_PORT, default 127.0.0.1:6379).
 */
package net.torvaren.shared.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.messaging.NetworkMessage;
import net.torvaren.shared.config.ConfigLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageBusTest {

    /**
     * Read once when the class loads, so every bus in every test points at the same Redis server.
     */
    private static final String HOST = setting("redis.host", "REDIS_HOST", "127.0.0.1");
    private static final String PORT = setting("redis.port", "REDIS_PORT", "6379");

    @TempDir
    Path dir;

    /**
     * A fresh channel per test instance keeps messages that other tests or earlier runs left on
     * the shared Redis server out of this test's queues.
     */
    private final String channel = "test:" + UUID.randomUUID();

    private static String setting(String property, String env, String fallback) {
        // System.getProperty gives the environment value only when the property is unset, so the
        // property wins. A blank result from either still falls back on the next line: redis.host
        // set to an empty string with REDIS_HOST=db gives 127.0.0.1.
        String value = System.getProperty(property, System.getenv(env));
        return value == null || value.isBlank() ? fallback : value;
    }

    private MessageBus bus(String server, boolean redis) throws IOException {
        // Each server id gets its own file, so the two buses of a Redis test get separate configs
        // in the same temporary directory. The YAML nests enabled, host and port under redis with
        // two spaces.
        Path file = dir.resolve(server + ".yml");
        Files.writeString(file, "server-id: " + server + "\nredis:\n  enabled: " + redis
                + "\n  host: " + HOST + "\n  port: " + PORT + "\n");
        return MessageBusFactory.create(ConfigLoader.load(file, List.of()));
    }

    private static NetworkMessage next(BlockingQueue<NetworkMessage> queue) throws InterruptedException {
        // Returns null after five seconds without a message, so a lost Redis delivery fails the
        // test that reads it instead of blocking it.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void localBusLoopsPublishBackUntilClosed() throws Exception {
        MessageBus bus = bus("lobby-1", false);
        assertInstanceOf(LocalMessageBus.class, bus);
        BlockingQueue<NetworkMessage> seen = new LinkedBlockingQueue<>();
        bus.subscribe(channel, seen::add);
        bus.publish(channel, "{\"a\":1}");
        // A plain poll does not wait, so this only passes if the local bus runs the handler before
        // publish returns.
        NetworkMessage message = seen.poll();
        assertEquals(List.of(channel, "lobby-1", "{\"a\":1}"),
                List.of(message.channel(), message.sourceServer(), message.payloadJson()));
        bus.close();
        // Publishing on a closed local bus must not throw; it simply reaches no handler.
        bus.publish(channel, "{}");
        assertNull(seen.poll());
    }

    @Test
    void redisBusesSeeEachOtherOnSubscribedChannelsOnly() throws Exception {
        MessageBus lobby = bus("lobby-1", true);
        // Two buses in one JVM stand for two servers, and their distinct ids let each check tell
        // whose message it got.
        MessageBus game = bus("game-1", true);
        try {
            assertInstanceOf(RedisMessageBus.class, lobby);
            BlockingQueue<NetworkMessage> atLobby = new LinkedBlockingQueue<>();
            BlockingQueue<NetworkMessage> atGame = new LinkedBlockingQueue<>();
            lobby.subscribe(channel, atLobby::add);
            game.subscribe(channel, atGame::add);
            // The game server did not subscribe the other channel, so the first message it sees is
            // the lobby's on the shared one.
            lobby.publish(channel + ":other", "{\"n\":0}");
            lobby.publish(channel, "{\"n\":1}");
            NetworkMessage got = next(atGame);
            assertEquals(List.of(channel, "lobby-1", "{\"n\":1}"),
                    List.of(got.channel(), got.sourceServer(), got.payloadJson()));
            game.publish(channel, "{\"n\":2}");
            // The lobby's own publish comes back to its own subscription too, and ahead of the
            // game's later message.
            assertEquals("{\"n\":1}", next(atLobby).payloadJson());
            got = next(atLobby);
            assertEquals(List.of("game-1", "{\"n\":2}"), List.of(got.sourceServer(), got.payloadJson()));
        } finally {
            lobby.close();
            game.close();
        }
    }

    @Test
    void redisBusDeliversNothingAfterClose() throws Exception {
        MessageBus lobby = bus("lobby-1", true);
        MessageBus game = bus("game-1", true);
        BlockingQueue<NetworkMessage> atLobby = new LinkedBlockingQueue<>();
        BlockingQueue<NetworkMessage> atGame = new LinkedBlockingQueue<>();
        lobby.subscribe(channel, atLobby::add);
        game.subscribe(channel, atGame::add);
        game.close();
        lobby.publish(channel, "{}");
        // Once the lobby has its own message back, the closed bus would have had it as well.
        assertNotNull(next(atLobby));
        lobby.close();
        // Only a brief wait is needed for a late delivery; null means the closed game bus received
        // nothing.
        assertNull(atGame.poll(200, TimeUnit.MILLISECONDS));
    }
}
