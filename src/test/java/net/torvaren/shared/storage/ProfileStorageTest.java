/*
 * Runs profiles, balances and documents through ProfileStorage.create in each storage mode,
 * reading everything back after closing and reopening, and migrates a LOCAL storage into SQLITE.
 * MYSQL uses the MariaDB server on this machine (mysql.host/port/database/user/password system
 * properties or MYSQL_* variables); MONGO uses mongo-java-server in-process.
 */
package net.torvaren.shared.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.torvaren.api.brand.Branding;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.config.CoreConfig.StorageMode;
import net.torvaren.shared.config.SqlSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ProfileStorageTest {

    private static final Currency COINS = Currency.of("coins");
    private static final Currency GEMS = Currency.of("gems");
    /**
     * One in-memory Mongo server serves every test in the class, and its URI goes into each config
     * whatever the storage mode.
     */
    private static MongoServer mongo;
    private static String mongoUri;

    @TempDir
    Path data;

    @BeforeAll
    static void startMongo() {
        // The driver needs wire version 8 (MongoDB 4.2) or newer.
        mongo = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
        InetSocketAddress address = mongo.bind();
        // The URI is built from the address bind returned, so no fixed port is needed.
        mongoUri = "mongodb://" + address.getHostString() + ":" + address.getPort();
    }

    @AfterAll
    static void stopMongo() {
        mongo.shutdown();
    }

    static CoreConfig config(StorageMode mode) {
        // Every config carries the same SQL settings and Mongo URI, and only the mode differs.
        // Integer.parseInt throws NumberFormatException if the port setting is not a number.
        SqlSettings sql = new SqlSettings(setting("host", "127.0.0.1"), Integer.parseInt(setting("port", "3306")),
                setting("database", "torvaren_test"), setting("user", "torvaren"), setting("password", "torvaren"),
                2, Map.of(), "data/torvaren.db");
        return new CoreConfig("test", mode, mongoUri, "torvaren", false, "localhost", 6379, "", "en",
                Branding.DEFAULT, List.of(COINS, GEMS), COINS, Map.of(), Map.of(), false, sql);
    }

    private static String setting(String name, String fallback) {
        String env = System.getenv("MYSQL_" + name.toUpperCase());
        // The system property wins over the MYSQL_ variable, and the fallback applies only when
        // both are absent; a blank value is kept as it is. For example, port with neither set
        // gives 3306.
        return System.getProperty("mysql." + name, env == null ? fallback : env);
    }

    private static PlayerProfile profile(UUID uuid, String name, long coins) {
        // The timestamps are fixed and the settings map holds k to v, which the reopen checks. The
        // only balance set is COINS.
        return new PlayerProfile(uuid, name, Instant.ofEpochMilli(1000), Instant.ofEpochMilli(2000), "en",
                Map.of(COINS, coins), 3, 40L, Map.of("k", "v"));
    }

    @ParameterizedTest
    @EnumSource(StorageMode.class)
    void profilesBalancesAndDocumentsSurviveAReopen(StorageMode mode) {
        UUID uuid = UUID.randomUUID();
        // Fresh names each run, as the MariaDB and Mongo servers outlive a single test.
        String docs = "t" + uuid.toString().substring(0, 8);
        try (ProfileStorage storage = ProfileStorage.create(config(mode), data)) {
            ProfileRepository profiles = storage.repository();
            profiles.save(profile(uuid, "Ann", 10));
            // A second save keeps the stored balance.
            profiles.save(profile(uuid, "Anna", 500));
            // 10 from the first save plus 5 gives 15; the 500 of the second save plays no part.
            assertEquals(EconomyResult.success(15), profiles.incrementCurrency(uuid, COINS, 5, false));
            // Taking 16 from 15 would leave -1. With the flag false this fails with
            // INSUFFICIENT_FUNDS and reports the unchanged balance of 15.
            assertEquals(EconomyResult.failure(EconomyResult.FailureReason.INSUFFICIENT_FUNDS, 15),
                    profiles.incrementCurrency(uuid, COINS, -16, false));
            // GEMS starts unset at 0, and with the flag true the balance may go below zero, here
            // to -1.
            assertEquals(EconomyResult.success(-1), profiles.incrementCurrency(uuid, GEMS, -1, true));
            profiles.setCurrency(uuid, GEMS, Long.MAX_VALUE - 2);
            // Long.MAX_VALUE - 2 plus 5 would overflow, but the expected result caps it at
            // Long.MAX_VALUE instead of wrapping to a negative number.
            assertEquals(EconomyResult.success(Long.MAX_VALUE), profiles.incrementCurrency(uuid, GEMS, 5, false));
            // A UUID with no saved profile fails even when going below zero is allowed.
            assertEquals(EconomyResult.FailureReason.PROFILE_NOT_LOADED,
                    profiles.incrementCurrency(UUID.randomUUID(), COINS, 1, true).failureReason());

            DocumentStore documents = storage.documents();
            documents.save(docs, "b", "{\"owner\":\"ann\",\"open\":true}");
            documents.save(docs, "a", "{\"owner\":\"bob\",\"open\":false,\"inner\":{\"owner\":\"ann\"}}");
            documents.save(docs, "c", "{\"owner\":\"annie\"}");
            // Only b matches. The top-level owner of a is bob, and its nested ann is not looked
            // at; c's annie is not an exact match.
            assertEquals(List.of("{\"owner\":\"ann\",\"open\":true}"), documents.findBy(docs, "owner", "ann"));
            // The string true matches b's boolean true, and a's false does not.
            assertEquals(1, documents.findBy(docs, "open", "true").size());
            assertEquals("{\"owner\":\"cid\"}", documents.update(docs, "c", old -> "{\"owner\":\"cid\"}").orElseThrow());
            // A null answer writes nothing, for an absent and for a present document.
            assertTrue(documents.update(docs, "z", old -> null).isEmpty());
            // For a present document the unchanged stored value comes back; for the absent z above
            // the result is empty.
            assertEquals("{\"owner\":\"cid\"}", documents.update(docs, "c", old -> null).orElseThrow());
            assertTrue(documents.delete(docs, "a"));
            assertFalse(documents.delete(docs, "a"));
            assertTrue(documents.collections().contains(docs));
        }
        // The first storage is closed by now, so this opens the same data directory afresh.
        try (ProfileStorage reopened = ProfileStorage.create(config(mode), data)) {
            PlayerProfile profile = reopened.repository().find(uuid).orElseThrow();
            assertEquals("Anna", profile.getName());
            assertEquals(Map.of(COINS, 15L, GEMS, Long.MAX_VALUE), profile.balances());
            assertEquals(Map.of("k", "v"), profile.getSettings());
            assertEquals(Map.of("b", "{\"owner\":\"ann\",\"open\":true}", "c", "{\"owner\":\"cid\"}"),
                    reopened.documents().entries(docs));
            // Keys come back in id order, b then c, although b was saved before a and c; a has
            // been deleted.
            assertEquals(List.of("b", "c"), List.copyOf(reopened.documents().entries(docs).keySet()));
        }
    }

    @Test
    void migrationCarriesProfilesBalancesAndEveryCollection() {
        UUID uuid = UUID.randomUUID();
        // Each storage gets its own subdirectory of the temporary directory, so the two never
        // share files.
        try (ProfileStorage local = ProfileStorage.create(config(StorageMode.LOCAL), data.resolve("local"));
             ProfileStorage sqlite = ProfileStorage.create(config(StorageMode.SQLITE), data.resolve("sqlite"))) {
            local.repository().save(profile(uuid, "Ann", 7));
            local.repository().setCurrency(uuid, GEMS, 3);
            // Every collection the migration lists gets one document, plus one plugin collection,
            // so the count below has a known size.
            StorageMigration.COLLECTIONS.forEach(name -> local.documents().save(name, "id", "{}"));
            local.documents().save(PluginCollections.physical("shop", "data"), "id", "{}");

            StorageMigration.Result result = StorageMigration.run(local, sqlite);

            int collections = StorageMigration.COLLECTIONS.size() + 1;
            // The 1 and 2 match the one profile and its two balances, COINS 7 from the save and
            // GEMS 3 from setCurrency.
            assertEquals(new StorageMigration.Result(1, 2, collections), result);
            assertEquals(Map.of(COINS, 7L, GEMS, 3L), sqlite.repository().find(uuid).orElseThrow().balances());
            assertEquals(collections, sqlite.documents().collections().size());
        }
    }
}
