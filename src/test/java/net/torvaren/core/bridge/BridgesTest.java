/* J18 and J19: another plugin uses the Vault economies (legacy and VaultUnlocked) from the services manager, and PlaceholderAPI answers the %torvaren_...% placeholders. */
package net.torvaren.core.bridge;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import me.clip.placeholderapi.expansion.Relational;
import net.milkbowl.vault.economy.Economy;
import net.torvaren.core.TestServer;
import net.torvaren.stubs.papi.PlaceholderApiStandIn;
import net.torvaren.stubs.server.StandInServer;

import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The first test loads both Vault economy services from the services manager, runs a sequence of
 * deposits and withdrawals on the main thread, and confirms through /bal and /gems that the plugin
 * sees the same balances. The second writes a rank file, starts the server with the luckperms and
 * placeholderapi options, and expands the plugin's placeholders through console papi lines and
 * then directly through its relational expansion.
 */
class BridgesTest {

    @TempDir
    Path folder;

    @Test
    void vaultEconomiesReadAndChangeTheBalancesBalanceShows() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Bob");
            StandInServer host = server.host.server();
            // An OfflinePlayer, which the legacy Vault calls take.
            OfflinePlayer bob = server.host.player("Bob");
            UUID id = bob.getUniqueId();
            Economy legacy = host.getServicesManager().load(Economy.class);
            net.milkbowl.vault2.economy.Economy modern = host.getServicesManager().load(net.milkbowl.vault2.economy.Economy.class);
            // Runs the block on the server's main thread; the closing null is there only because
            // the call expects a return value.
            host.callOnMain(() -> {
                // Bob starts at 0, so after this deposit he has 50.
                assertTrue(legacy.depositPlayer(bob, 50).transactionSuccess());
                // 80 is more than the 50 he holds, so the withdrawal fails.
                assertFalse(legacy.withdrawPlayer("Bob", 80).transactionSuccess());
                // A fractional amount is refused, and the balance stays at 50.
                assertFalse(legacy.depositPlayer(bob, 0.4).transactionSuccess());
                // 50 - 20 = 30.
                assertTrue(modern.withdraw("Shop", id, BigDecimal.valueOf(20)).transactionSuccess());
                // 31 is more than 30, so this fails.
                assertFalse(modern.withdraw("Shop", id, BigDecimal.valueOf(31)).transactionSuccess());
                // Goes to the gems currency, so the coin balance stays at 30.
                assertTrue(modern.deposit("Shop", id, "world", "gems", BigDecimal.valueOf(4)).transactionSuccess());
                assertEquals(30.0, legacy.getBalance(bob));
                // compareTo ignores BigDecimal scale, where equals would not.
                assertEquals(0, BigDecimal.valueOf(30).compareTo(modern.getBalance("Shop", id)));
                return null;
            });
            server.run("Bob: /bal", "Bob: /gems");
            server.await("[Bob] Bob, your balance is 30 Coins.");
            // The 4 gems from the VaultUnlocked deposit.
            server.await("[Bob] Bob, your balance is 4 Gems.");
        }
    }

    @Test
    void placeholdersAnswerFromThePluginsData() throws Exception {
        // Alice belongs to a group admin whose prefix is written with & codes.
        Files.writeString(folder.resolve("luckperms.json"),
                "{\"groups\": {\"admin\": {\"prefix\": \"&c[Admin]\"}}, \"users\": {\"Alice\": \"admin\"}}");
        try (TestServer server = TestServer.start(folder, "", "luckperms", "placeholderapi")) {
            server.run("join Alice", "join Bob", "/economy give Alice 25", "/level setlevel Alice 2");
            server.await("Alice is now level 2");
            server.await("Gave 25 Coins to Alice");
            // Clears the output so the check below can only match the papi result.
            server.clear();
            server.run("papi Alice %torvaren_balance%|%torvaren_level%|%torvaren_rank_prefix%|%torvaren_nick%|%torvaren_nothing%");
            // The & code comes back as §c, the unknown placeholder is left as written, and without
            // a nick the nick is the plain name.
            assertTrue(server.printed("25|2|§c[Admin]|Alice|%torvaren_nothing%"), String.join("\n", server.output()));
            var alice = server.host.player("Alice");
            server.run("op Alice", "Alice: /nick Foxy");
            // Once nicked, the lines Alice is sent are labelled with the nick.
            server.await("[Foxy] TORVAREN | You are now nicked as Foxy.");
            // papi now finds the player by the nick, and realname gives back Alice.
            server.run("papi Foxy %torvaren_nick%|%torvaren_realname%");
            assertTrue(server.printed("Foxy|Alice"));
            // relational: Bob sees the nick, Alice her own real name
            Relational expansion = (Relational) PlaceholderApiStandIn.expansion("torvaren");
            assertEquals("Foxy", expansion.onPlaceholderRequest(server.host.player("Bob"), alice, "nick"));
            // To another viewer, even realname returns the nick.
            assertEquals("Foxy", expansion.onPlaceholderRequest(server.host.player("Bob"), alice, "realname"));
            assertEquals("Alice", expansion.onPlaceholderRequest(alice, alice, "realname"));
        }
    }
}
