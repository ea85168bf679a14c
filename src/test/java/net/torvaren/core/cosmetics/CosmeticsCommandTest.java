/* J37: /cosmetics menus (main, category page, buy confirmation), buying, equipping, hide, give/take/play and their errors. */
package net.torvaren.core.cosmetics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.core.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives /cosmetics by chat commands and inventory clicks and checks the menu lines, replies and
 * balances a player sees.
 */
class CosmeticsCommandTest {

    @TempDir
    Path folder;

    /** Starts with every cosmetic category active on this server (the default activates them in lobbies only). */
    static TestServer start(Path folder) throws Exception {
        // The folder is created first because writeString does not make parents, and the file must
        // exist before TestServer.start.
        Files.createDirectories(TestServer.dataFolder(folder));
        Files.writeString(TestServer.dataFolder(folder).resolve("cosmetics.yml"), "active-groups:\n- '*'\n");
        return TestServer.start(folder, "");
    }

    @Test
    void buysWearsAndTakesOffEverythingThroughTheMenus() throws Exception {
        try (TestServer server = start(folder)) {
            server.run("join Bob", "/economy give Bob 800 coins", "Bob: /cosmetics");
            // Slot 42 is the last menu line checked, so awaiting it makes sure the earlier lines
            // are in Bob's list before containsAll.
            server.await("[Bob]   42 ENDER_EYE Cosmetics of others: shown");
            assertTrue(server.sent("Bob").containsAll(List.of("inventory: Cosmetics (45 slots)",
                    "  4 NETHER_STAR Your collection", "  19 BLAZE_POWDER Trails", "  25 TOTEM_OF_UNDYING Win effects",
                    "  38 SUNFLOWER Wallet", "  40 BARRIER Close", "  42 ENDER_EYE Cosmetics of others: shown")));
            server.clear();
            // Trails (19), then the flame trail on its page (10), then slot 0 of the confirmation,
            // which is the lime "Buy for 500 Coins" pane.
            server.run("click Bob 19", "click Bob 10", "click Bob 0");
            server.await("[Bob] TORVAREN | You bought Flame trail for 500 Coins.");
            assertTrue(server.printed("[Bob] inventory: Cosmetics: Trails (54 slots)"));
            assertTrue(server.printed("[Bob]   0 LIME_STAINED_GLASS_PANE Buy for 500 Coins"));
            server.await("[Bob]   48 BRUSH Take off Trails");
            server.clear();
            server.run("/balance Bob", "Bob: /cosmetics");
            // 800 given minus the 500 price leaves 300.
            server.await("Balance of Bob: 300 Coins");
            server.await("[Bob]   39 BRUSH Take off everything");
            server.run("click Bob 39");
            server.await("[Bob] TORVAREN | You took off all cosmetics.");
        }
    }

    @Test
    void tooLittleMoneyBuysNothing() throws Exception {
        try (TestServer server = start(folder)) {
            server.run("join Bob", "/economy give Bob 200 coins");
            server.await("Gave 200 Coins to Bob");
            // With 200 coins against a 500 price, the buy fails, reporting 500 - 200 = 300 more
            // needed, and the balance stays 200.
            server.run("Bob: /cosmetics trail", "click Bob 10", "click Bob 0");
            server.await("[Bob] TORVAREN | Flame trail costs 500 Coins, you need 300 Coins more.");
            server.run("/balance Bob");
            server.await("Balance of Bob: 200 Coins");
            // Cancel goes back to the page; the trail is still for sale.
            server.run("click Bob 10", "click Bob 8");
            // Only the newest "inventory:" line counts, so this checks which menu is open after
            // clicking cancel in slot 8.
            assertEquals("inventory: Cosmetics: Trails (54 slots)", server.sent("Bob").stream()
                    .filter(line -> line.startsWith("inventory:")).reduce((a, b) -> b).orElseThrow());
        }
    }

    @Test
    void aCategoryPageShowsTwentyEightItemsAndPages() throws Exception {
        try (TestServer server = start(folder)) {
            server.run("join Bob");
            // Ten win effects come with the catalogue; 19 more make 29, one more than a page.
            CosmeticService cosmetics = TorvarenProvider.get().cosmetics().orElseThrow();
            // Registering 19 more win effects gives 29 on a category page of 28.
            for (int i = 0; i < 19; i++) {
                cosmetics.register(Cosmetic.particles("extra-" + i, CosmeticSlot.WIN_EFFECT, null, CosmeticParticles.of("point", "flame")));
            }
            server.run("Bob: /cosmetics win-effect");
            server.await("[Bob]   51 ARROW Next page");
            // On the full first page slot 43 must hold an item and no Previous button appears.
            assertFalse(slot(server, 43).contains("PANE"));
            assertFalse(server.printed("Previous page"));
            // Clearing lets the Next page check below look only at the second page.
            server.clear();
            server.run("click Bob 51");
            server.await("[Bob]   47 ARROW Previous page");
            // The one leftover item sits in slot 10 and slot 11 is already a filler pane.
            assertFalse(slot(server, 10).contains("PANE"));
            assertTrue(slot(server, 11).contains("PANE"));
            assertFalse(server.printed("Next page"));
        }
    }

    private static String slot(TestServer server, int slot) {
        // Uses the newest line for that slot. The two leading spaces and the trailing space stop
        // slot 1 from matching 10 or 11.
        return server.sent("Bob").stream().filter(line -> line.startsWith("  " + slot + " ")).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void hideTogglesFromTheMenuAndTheCommand() throws Exception {
        try (TestServer server = start(folder)) {
            server.run("join Bob", "Bob: /cosmetics");
            server.await("[Bob]   42 ENDER_EYE Cosmetics of others: shown");
            // Slot 42 flips the setting, and the redrawn menu shows ENDER_PEARL for hidden;
            // /cosmetics hide flips it back.
            server.run("click Bob 42");
            server.await("[Bob] TORVAREN | You no longer see the cosmetics of others.");
            server.await("[Bob]   42 ENDER_PEARL Cosmetics of others: hidden");
            server.run("Bob: /cosmetics hide");
            server.await("[Bob] TORVAREN | You see the cosmetics of others again.");
        }
    }

    @Test
    void giveAndTakeAnswerEachCase() throws Exception {
        try (TestServer server = start(folder)) {
            // Giving twice and taking twice reach both the done and the already-so replies. These
            // lines are followed by an unknown id, a missing cosmetic and an unknown player.
            server.run("join Bob", "/cosmetics give Bob flame-trail", "/cosmetics give Bob flame-trail",
                    "/cosmetics take Bob flame-trail", "/cosmetics take Bob flame-trail", "/cosmetics give Bob nope",
                    "/cosmetics give Bob", "/cosmetics give Nobody flame-trail");
            // The answer to the last command is awaited before all earlier lines are checked.
            server.await("Player Nobody was not found.");
            for (String line : new String[] {"TORVAREN | Gave Flame trail to Bob.", "[Bob] TORVAREN | You unlocked Flame trail!",
                    "TORVAREN | Bob already owns Flame trail.", "TORVAREN | Took Flame trail from Bob.",
                    "TORVAREN | Bob does not own Flame trail.", "TORVAREN | There is no cosmetic nope.",
                    "Usage: /cosmetics give [player] [cosmetic]"}) {
                assertTrue(server.printed(line), line);
            }
        }
    }

    @Test
    void consoleAndPlayersWithoutPermissionGetHelp() throws Exception {
        try (TestServer server = start(folder)) {
            // From the console, plain /cosmetics prints the full help, while hide and trail need a
            // player and are refused, hence exactly two refusals.
            server.run("join Bob", "/cosmetics", "/cosmetics hide", "/cosmetics trail", "Bob: /cosmetics give Bob flame-trail");
            assertTrue(server.printed("/cosmetics give [player] [cosmetic] - give a cosmetic"));
            assertTrue(server.printed("/cosmetics play [player] [category] - play an effect on a player"));
            assertEquals(2, server.output().stream().filter(line -> line.equals("TORVAREN | Only players can do that.")).count());
            assertTrue(server.printed("[Bob] /cosmetics hide - hide the cosmetics of others"));
            // Bob sees the player help but not the give line, as he lacks the admin permission.
            assertFalse(server.printed("[Bob] /cosmetics give"));
            server.clear();
            // With the command permission denied, both /cosmetics and /cosmetics trail answer with
            // the help header and no menu opens.
            server.run("perm Bob torvaren.command.cosmetics false", "Bob: /cosmetics", "Bob: /cosmetics trail");
            assertEquals(2, server.sent("Bob").stream().filter(line -> line.equals("Cosmetics commands:")).count());
            assertFalse(server.printed("[Bob] inventory:"));
        }
    }

    @Test
    void playRunsAWornEffectOnAnOnlinePlayer() throws Exception {
        try (TestServer server = start(folder)) {
            // Only kill-effect and win-effect can be played. An offline player, a player wearing
            // nothing there, and no arguments each get their own reply.
            server.run("join Bob", "/cosmetics play Bob trail", "/cosmetics play Nobody kill-effect",
                    "/cosmetics play Bob kill-effect", "/cosmetics play");
            assertTrue(server.printed("TORVAREN | trail cannot be played, use one of: kill-effect, win-effect"));
            assertTrue(server.printed("TORVAREN | Nobody is not online on this server."));
            assertTrue(server.printed("TORVAREN | Bob wears nothing in Kill effects."));
            assertTrue(server.printed("Usage: /cosmetics play [player] [category] [here | x y z]"));
            // Bob gets heart-burst and wears it from the kill-effect page by slot 13. The
            // "effects" read drains earlier drawing before the play.
            server.run("/cosmetics give Bob heart-burst", "Bob: /cosmetics kill-effect", "click Bob 13", "wait 0.2",
                    "effects", "/cosmetics play Bob kill-effect");
            assertTrue(server.printed("TORVAREN | Played Heart burst on Bob."));
            assertTrue(CosmeticEffectsTest.effects(server).startsWith("particles DUST"));
        }
    }
}
