/* J1-J3: the plugin starts and stops on the stand-in server, /torvaren shows its info and reloads. */
package net.torvaren.core;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.command.CommandMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets its own temporary folder, starts the plugin there through TestServer, and stops
 * it with try-with-resources, so whatever is checked after the block sees the state left by
 * shutdown. The first test writes module switches into config.yml, checks which commands got
 * registered, and then reads the data folder once the server is stopped. The second drives
 * /torvaren first as a plain player, then as an op, then from the console, and matches the printed
 * lines.
 */
class StartTest {

    /**
     * A new empty folder for each test method, so TestServer.start always writes its own
     * config.yml here (it only writes one when none exists).
     */
    @TempDir
    Path folder;

    @Test
    void enableWritesFilesBindsEnabledModulesAndDisableSavesProfiles() throws Exception {
        // Resolved before the start so it can still be read after the server is closed.
        Path data = TestServer.dataFolder(folder);
        // These lines follow the base lines that turn the update check off, so only staff-mode and
        // stats are switched off.
        try (TestServer server = TestServer.start(folder, "modules:\n  staff-mode: false\n  stats: false\n")) {
            CommandMap commands = server.host.server().getCommandMap();
            assertNotNull(commands.getCommand("vanish"));
            assertNotNull(commands.getCommand("balance"));
            assertNull(commands.getCommand("mod"), "staff-mode off removes /mod");
            assertNull(commands.getCommand("staff"));
            assertNull(commands.getCommand("stats"));
            // Alice joins so that there is a profile for the shutdown to save.
            server.run("join Alice");
        }
        // Checked after the try block has stopped the server, so files written during disable
        // count as well.
        for (String file : new String[] {"config.yml", "servers.yml", "messages_en.yml", "chat-filter.yml",
                "nick.yml", "cosmetics.yml", "joinme.yml", "daily-rewards.yml"}) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        String config = Files.readString(data.resolve("config.yml"));
        // The value the test wrote must survive alongside a comment line the test never wrote.
        assertTrue(config.contains("staff-mode: false") && config.contains("# Single features."), config);
        try (var profiles = Files.list(data.resolve("profiles"))) {
            // Exactly one file, for the only player who joined.
            assertEquals(1, profiles.count(), "Alice's profile saved on disable");
        }
    }

    @Test
    void infoViewNeedsItsPermissionAndReloadReportsItsParts() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Alice is not op yet, so her last received line must be the permission refusal.
            server.run("join Alice", "Alice: /torvaren");
            assertTrue(server.sent("Alice").getLast().endsWith("You do not have permission to do that."));
            server.run("op Alice", "Alice: /torvaren");
            // The supplier builds the full output for the failure message only when the assertion
            // fails.
            assertTrue(server.sent("Alice").contains("Storage: LOCAL, message bus: LocalMessageBus"), server.output()::toString);
            assertTrue(server.printed("Systems: economy, levels, network-status"));
            assertTrue(server.printed("Modules: chat, tablist"));
            assertTrue(server.printed("Players here: 1"));
            // Drops the earlier lines, so the check below sees only what the reload printed.
            server.clear();
            server.run("/torvaren reload");
            assertTrue(server.output().stream().anyMatch(line -> line.endsWith("Reloaded: languages, rank display, joinme, cosmetics")), server.output()::toString);
        }
    }
}
