/* J4: /torvaren migrate copies LOCAL data to SQLITE from the console; its refusals. */
package net.torvaren.core.admin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.stats.StatPeriod;
import net.torvaren.stubs.server.StandInServer;

import net.torvaren.core.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The first test fills LOCAL storage with coins, gems, a cosmetic and a stat, copies it with the
 * console migrate command, switches config.yml to SQLITE, and reads each value back after a
 * restart. The second starts with a MySQL port nothing answers on, then checks the refusals for
 * player senders, equal modes and unknown modes. Both reach stats through the static
 * TorvarenProvider, which serves the plugin of whichever server is running.
 */
class MigrateTest {

    /**
     * Derived from the name, and used for the stat calls on the Alice who joins by name.
     */
    private static final UUID ALICE = StandInServer.offlineUuid("Alice");

    @TempDir
    Path folder;

    @Test
    void copiesLocalDataToSqliteWhichTheNextStartReads() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            server.run("join Alice", "/economy give Alice 250", "/economy give Alice 7 gems",
                    "/cosmetics give Alice germany-fan");
            // Both gives finish asynchronously and print when done, so each one is awaited, in
            // either order.
            server.await("Gave 7 Gems");
            server.await("Gave 250 Coins");
            // join blocks until the increment is stored, so it is in LOCAL before the migration
            // runs.
            TorvarenProvider.get().stats().orElseThrow().increment(ALICE, "kills", 3).join();
            server.run("quit Alice", "/torvaren migrate local sqlite");
            // Matched only on its start, since the line goes on to list further counts.
            server.await("Copied 1 profiles, 2 balances and");
        }
        Path config = TestServer.dataFolder(folder).resolve("config.yml");
        // Relies on the saved config.yml containing "mode: LOCAL" literally; the replacement makes
        // the second start use SQLITE.
        Files.writeString(config, Files.readString(config).replace("mode: LOCAL", "mode: SQLITE"));
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            server.run("join Alice", "Alice: /balance", "Alice: /gems", "/cosmetics take Alice germany-fan");
            server.await("[Alice] Alice, your balance is 250 Coins.");
            server.await("[Alice] Alice, your balance is 7 Gems.");
            server.await("TORVAREN | Took ");
            // 3, the single increment made before migrating, now read back from SQLITE.
            assertEquals(3L, TorvarenProvider.get().stats().orElseThrow().value(ALICE, "kills", StatPeriod.ALL_TIME).join());
        }
    }

    @Test
    void refusesPlayersTheSameModeUnknownModesAndReportsAFailedCopy() throws Exception {
        // Nothing listens on port 1, so a migration to MYSQL fails.
        try (TestServer server = TestServer.start(folder, "storage:\n  mysql:\n    port: 1\n", new String[0])) {
            // Run from the console, so only the failed connection can stop it.
            server.run("/torvaren migrate LOCAL MYSQL");
            server.await("Migration failed: ");
            // Among these, one line must be reported as the same storage and one must get the
            // usage text.
            server.run("join Alice", "op Alice", "Alice: /torvaren migrate LOCAL SQLITE",
                    "/torvaren migrate mariadb MYSQL", "/torvaren migrate LOCAL redis");
            // Filtering on "console" must leave exactly the one refusal for Alice, even though she
            // is op.
            assertEquals(List.of("TORVAREN | Only the console can migrate the storage."),
                    server.sent("Alice").stream().filter(line -> line.contains("console")).toList());
            assertTrue(server.printed("Source and target are the same storage."));
            assertTrue(server.printed("Usage: /torvaren migrate [from] [to], modes: LOCAL, MONGO, MYSQL, SQLITE"));
            // No copy was reported, neither by the failed MYSQL run nor by the refused ones.
            assertFalse(server.printed("Copied"));
        }
    }
}
