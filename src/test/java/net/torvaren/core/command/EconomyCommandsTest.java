/* J13-J15: /balance, /bal, /coins, /gems, /economy and /level with two players, their usage, permission and amount checks. */
package net.torvaren.core.command;

import java.nio.file.Path;
import java.util.List;

import net.torvaren.core.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks /economy give, take and set, the balance aliases and /level against two players,
 * including usage, permission and bad-amount replies, tab completion and the XP curve.
 */
class EconomyCommandsTest {

    @TempDir
    Path folder;

    @Test
    void balanceAndCurrencyCommandsShowOwnAndOtherBalances() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Console lines have no "Name:" prefix. A give without a currency uses Coins, and 1234
            // is shown with grouping as "1,234".
            server.run("join Alice", "join Bob", "/economy give Bob 1234", "/economy give Alice 7 gems");
            server.await("Gave 7 Gems to Alice");
            server.await("Gave 1,234 Coins to Bob");
            server.run("Bob: /bal");
            server.await("[Bob] Bob, your balance is 1,234 Coins.");
            server.run("Bob: /gems Alice");
            server.await("[Bob] Balance of Alice: 7 Gems");
            server.run("Alice: /coins Nobody");
            server.await("[Alice] TORVAREN | Player Nobody was not found.");
            // "/balance" from the console is refused as player-only. Denying
            // torvaren.command.coins also denies Bob's /balance, so that node guards the balance
            // command.
            server.run("/balance", "perm Bob torvaren.command.coins false", "Bob: /balance Alice");
            assertTrue(server.printed("Only players can do that."));
            assertTrue(server.sent("Bob").contains("TORVAREN | You do not have permission to do that."));
        }
    }

    @Test
    void economyGivesTakesAndSetsButNeverBelowZero() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Alice is made op and Bob is not. Each following line hits one check: no permission,
            // no amount (usage), a non-number, zero, and an unknown currency.
            server.run("op Alice", "join Alice", "join Bob", "Bob: /economy give Bob 5", "Alice: /economy give Bob",
                    "Alice: /economy give Bob x", "Alice: /economy take Bob 0", "Alice: /economy give Bob 5 stars");
            assertTrue(server.sent("Bob").contains("TORVAREN | You do not have permission to do that."));
            assertTrue(server.sent("Alice").containsAll(List.of(
                    "Usage: /economy give|take|set [player] [amount] [currency]",
                    "TORVAREN | x is not a valid amount.", "TORVAREN | 0 is not a valid amount.",
                    "TORVAREN | There is no currency stars.")));
            server.run("Alice: /economy give Bob 100");
            server.await("[Alice] TORVAREN | Gave 100 Coins to Bob, new balance 100.");
            // A take larger than the balance is refused and leaves it at 100; taking 40 then gives
            // 100 - 40 = 60.
            server.run("Alice: /economy take Bob 101");
            server.await("[Alice] TORVAREN | Bob has only 100 Coins.");
            server.run("Alice: /economy take Bob 40");
            server.await("[Alice] TORVAREN | Took 40 Coins from Bob, new balance 60.");
            // Unlike give and take, set accepts 0 as an amount.
            server.run("Alice: /economy set Bob 0 gems");
            server.await("[Alice] TORVAREN | Set the Gems of Bob to 0, new balance 0.");
            // The trailing space asks for the first argument, so the subcommands are offered;
            // "/bal B" completes to the online player Bob.
            server.run("tab Alice /economy ", "tab Alice /bal B");
            assertTrue(server.output().containsAll(List.of("[tab] give, take, set", "[tab] Bob")));
        }
    }

    @Test
    void levelShowsAndAdminsChangeLevels() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("op Alice", "join Alice", "join Bob", "Bob: /level");
            // A new player starts at level 0 and needs 500 XP for the next level.
            server.await("[Bob] Bob is level 0 with 0/500 XP.");
            // Bob lacks permission, an addxp without an amount gives usage, setlevel rejects -1,
            // and "many" is not a number.
            server.run("Bob: /level addxp Bob 500", "Alice: /level addxp Bob", "Alice: /level setlevel Bob -1",
                    "Alice: /level addxp Bob many");
            assertTrue(server.sent("Bob").contains("TORVAREN | You do not have permission to do that."));
            assertTrue(server.sent("Alice").containsAll(List.of(
                    "Usage: /level [player] or /level addxp|addlevels|setlevel [player] [amount]",
                    "TORVAREN | -1 is not a valid amount.", "TORVAREN | many is not a valid amount.")));
            // Exactly 500 XP lifts Bob to level 1 with 0 left over. The next level needs 750, and
            // level 3 needs 1,250, which fits 500 + 250 per level.
            server.run("Alice: /level addxp Bob 500");
            server.await("[Alice] TORVAREN | Bob is now level 1 with 0/750 XP.");
            server.run("Alice: /level setlevel Bob 3");
            server.await("[Alice] TORVAREN | Bob is now level 3 with 0/1,250 XP.");
            // addlevels takes a negative amount: 3 - 2 brings Bob back to level 1.
            server.run("Alice: /level addlevels Bob -2");
            server.await("[Alice] TORVAREN | Bob is now level 1 with 0/750 XP.");
            server.run("Alice: /level Bob");
            server.await("[Alice] Bob is level 1 with 0/750 XP.");
        }
    }
}
