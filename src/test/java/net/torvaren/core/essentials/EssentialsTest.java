/*
 * J24: the essentials commands and their effects on the stand-in players and world, the .others
 * and .modify permissions (view-only /invsee and /ec through InventoryWatch), and
 * essentials.commands.<key>: false or the module off removing commands.
 */
package net.torvaren.core.essentials;

import java.nio.file.Path;

import net.torvaren.core.TestServer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EssentialsTest {

    /**
     * These are compared with the newest line a player got, so they must match it exactly.
     */
    private static final String DENIED = "TORVAREN | You do not have permission to do that.";
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    @TempDir
    Path folder;

    private static void give(TestServer server, Player player, int slot, Material material) {
        // Inventory changes go through callOnMain; returning null satisfies its value-returning
        // callable.
        server.host.server().callOnMain(() -> {
            player.getInventory().setItem(slot, new ItemStack(material));
            return null;
        });
    }

    @Test
    void everyCommandDoesItsWork() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            server.run("join Alice", "join Bob", "op Alice");
            Player alice = server.host.player("Alice");
            Player bob = server.host.player("Bob");
            server.run("Alice: /gmc", "Alice: /gm 2 Bob", "Alice: /fly Bob", "Alice: /speed 5 Bob", "Alice: /heal Bob",
                    "Alice: /feed", "latency Bob 250", "Alice: /ping Bob", "Alice: /pingtest", "Alice: /day", "Alice: /thunder world");
            assertEquals(GameMode.CREATIVE, alice.getGameMode());
            // "/gm 2" puts Bob in adventure mode.
            assertEquals(GameMode.ADVENTURE, bob.getGameMode());
            assertTrue(bob.getAllowFlight());
            assertTrue(server.sent("Bob").contains("TORVAREN | Walk speed set to 5."));
            assertTrue(server.sent("Bob").contains("TORVAREN | You were healed."));
            assertTrue(server.sent("Alice").contains("Ping of Bob: 250 ms"));
            assertTrue(server.sent("Alice").contains("Measuring the ping of Alice for 30 seconds."));
            assertTrue(server.sent("Alice").contains("TORVAREN | Set the time to day in world."));
            assertTrue(server.sent("Alice").contains("TORVAREN | Started a thunderstorm in world."));

            // /skull gives a Notch head and /hat moves the held item to the helmet, so the helmet
            // becomes a player head.
            server.run("Alice: /skull Notch", "Alice: /hat", "Alice: /list");
            assertEquals(Material.PLAYER_HEAD, alice.getInventory().getHelmet().getType());
            assertTrue(server.sent("Alice").contains(" Alice, Bob"));

            // Bob is first moved 50 blocks away, so /tpall must bring him back onto Alice's exact
            // position.
            server.host.server().callOnMain(() -> bob.teleport(bob.getLocation().clone().add(50, 0, 0)));
            server.run("Alice: /tpall");
            assertEquals(0, bob.getLocation().distance(alice.getLocation()), 0.001);
            give(server, bob, 0, Material.STONE);
            server.run("Alice: /ci Bob");
            // A cleared slot may read as null or as an empty stack; both count.
            assertTrue(bob.getInventory().getItem(0) == null || bob.getInventory().getItem(0).isEmpty());
        }
    }

    @Test
    void othersAndModifyDecideWhatAPlayerMayDo() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // Bob has the base gamemode node but not .others, so using it on Alice is denied and
            // she stays in survival.
            server.run("join Alice", "join Bob", "perm Bob torvaren.essentials.gamemode", "Bob: /gmc Alice");
            assertEquals(DENIED, server.sent("Bob").getLast());
            assertEquals(GameMode.SURVIVAL, server.host.player("Alice").getGameMode());

            Player alice = server.host.player("Alice");
            give(server, alice, 0, Material.DIAMOND);
            // With only the invsee node the view is read-only: clicking slot 0 leaves Alice's
            // diamond where it was.
            server.run("perm Bob torvaren.essentials.invsee", "Bob: /invsee Alice", "click Bob 0", "close Bob");
            assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
            // The enderchest node alone does not reach another player's chest.
            server.run("perm Bob torvaren.essentials.enderchest", "Bob: /ec Alice");
            assertEquals(DENIED, server.sent("Bob").getLast());

            // Adding invsee.modify makes the same click take the diamond out of Alice's inventory.
            server.run("perm Bob torvaren.essentials.invsee.modify", "Bob: /invsee Alice", "click Bob 0", "close Bob");
            assertTrue(alice.getInventory().getItem(0) == null || alice.getInventory().getItem(0).isEmpty());
        }
    }

    @Test
    void switchedOffCommandsAreGone() throws Exception {
        // With essentials.commands.fly false, /fly is not registered at all, while /heal still
        // works.
        try (TestServer server = TestServer.start(folder, "essentials:\n  commands:\n    fly: false\n", new String[0])) {
            server.run("join Alice", "op Alice", "Alice: /fly");
            assertEquals(UNKNOWN, server.sent("Alice").getLast());
            server.run("Alice: /heal");
            assertEquals("TORVAREN | You were healed.", server.sent("Alice").getLast());
        }
        // The module-off server uses its own subfolder so it starts apart from the first server's
        // files. There /heal and /gmc are both unknown.
        try (TestServer server = TestServer.start(folder.resolve("off"), "modules:\n  essentials: false\n", new String[0])) {
            server.run("join Alice", "op Alice", "Alice: /heal", "Alice: /gmc");
            assertEquals(UNKNOWN, server.sent("Alice").getLast());
            assertFalse(server.sent("Alice").contains("TORVAREN | You were healed."));
        }
    }
}
