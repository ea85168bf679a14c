/*
 * J5: the plugin started with storage.mode SQLITE, MYSQL (the MariaDB server on this machine,
 * database torvaren_test, user and password torvaren) or MONGO (mongo-java-server in the test)
 * keeps a balance across a restart.
 */
package net.torvaren.core.admin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.UUID;

import net.torvaren.core.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageModesTest {

    private static MongoServer mongo;
    private static String mongoUri;

    @TempDir
    Path folder;

    @BeforeAll
    static void startMongo() {
        // The driver needs wire version 8 (MongoDB 4.2) or newer.
        mongo = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
        InetSocketAddress address = mongo.bind();
        mongoUri = "mongodb://" + address.getHostString() + ":" + address.getPort();
    }

    @AfterAll
    static void stopMongo() {
        mongo.shutdown();
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MYSQL", "MONGO"})
    void balanceSurvivesARestart(String mode) throws Exception {
        // A fresh player each run, as the MariaDB server outlives the test.
        String name = "P" + UUID.randomUUID().toString().substring(0, 8);
        String config = "storage:\n  mode: " + mode + "\n  mongo:\n    uri: " + mongoUri
                + "\n  mysql:\n    host: 127.0.0.1\n    port: 3306\n    database: torvaren_test\n"
                + "    username: torvaren\n    password: torvaren\n";
        try (TestServer server = TestServer.start(folder, config, new String[0])) {
            server.run("join " + name, "/economy give " + name + " 321");
            // The first MONGO connection takes a while; the give runs off the main thread.
            server.await("new balance 321");
            server.run("quit " + name);
        }
        try (TestServer server = TestServer.start(folder, config, new String[0])) {
            server.run("join " + name, name + ": /balance", "/torvaren");
            server.await("your balance is 321 Coins.");
            assertTrue(server.printed("Storage: " + mode));
        }
    }
}
