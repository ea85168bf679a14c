/*
 * J22: /nick gives a random or a chosen name that chat and the player list show, /realname finds
 * the owner, the nick is back after a rejoin (applied at login), /unnick restores the real name;
 * a chosen name needs torvaren.nick.custom and must be free.
 */
package net.torvaren.core.nick;

import java.nio.file.Path;
import java.util.UUID;

import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NickTest {

    /**
     * Used to find Alice by UUID, since a nick changes her name.
     */
    private static final UUID ALICE = StandInServer.offlineUuid("Alice");

    @TempDir
    Path folder;

    /**
     * Looks Alice up by UUID and returns whatever name she has now, nick included.
     */
    private static String name(TestServer server) {
        return server.host.server().getPlayer(ALICE).getName();
    }

    @Test
    void nickShowsEverywhereSurvivesARejoinAndUnnickRestores() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // Alice is opped, so she also holds torvaren.nick.custom for the chosen name below.
            server.run("join Alice", "join Bob", "op Alice", "Alice: /nick");
            server.await("TORVAREN | You are now nicked as ");
            String random = name(server);
            assertNotEquals("Alice", random);
            // Output is keyed by the player's current name, so the confirmation shows under the
            // random nick.
            assertTrue(server.sent(random).contains("TORVAREN | You are now nicked as " + random + "."));

            // Still nicked, Alice runs the command under her random name to take a chosen one.
            server.run(random + ": /nick Zorro12");
            server.await("[Zorro12] TORVAREN | You are now nicked as Zorro12.");
            // Bob's first /realname runs without permission; the refusal is checked below.
            server.run("Zorro12: hello", "Bob: /realname Zorro12");
            assertTrue(server.sent("Bob").contains("Zorro12: hello"));
            // Bob's scoreboard lists Alice under her nick and not under her real name.
            assertNotNull(server.host.player("Bob").getScoreboard().getEntryTeam("Zorro12"));
            assertNull(server.host.player("Bob").getScoreboard().getEntryTeam("Alice"));
            assertTrue(server.sent("Bob").contains("TORVAREN | You do not have permission to do that."));
            server.run("perm Bob torvaren.nick.realname", "Bob: /realname Zorro12");
            // With torvaren.nick.realname, the answer maps the nick to the real name.
            assertEquals("Zorro12 is Alice.", server.sent("Bob").getLast());

            server.clear();
            // Alice quits under the nick and rejoins as herself. The nick is applied again at
            // login, so even the join message shows Zorro12.
            server.run("quit Zorro12", "join Alice", "wait 0.3");
            assertEquals("Zorro12", name(server));
            assertTrue(server.sent("Bob").contains("Zorro12 joined the game"), String.join("\n", server.output()));

            server.run("Zorro12: /unnick");
            server.await("[Alice] TORVAREN | Your nick was removed, you are Alice again.");
            server.run("Alice: back");
            // After /unnick, chat shows the real name again.
            assertTrue(server.sent("Bob").getLast().endsWith("Alice: back"));
        }
    }

    @Test
    void customNickNeedsItsPermissionAndAFreeName() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // torvaren.nick.use alone covers only a random nick, so the chosen name is refused.
            server.run("join Alice", "join Bob", "perm Alice torvaren.nick.use", "Alice: /nick Zorro12");
            assertEquals("TORVAREN | You do not have permission to do that.", server.sent("Alice").getLast());
            server.run("perm Alice torvaren.nick.custom", "Alice: /nick Zorro12");
            server.await("[Zorro12] TORVAREN | You are now nicked as Zorro12.");
            // zorro12 differs from Zorro12 only in case and still counts as taken.
            server.run("perm Bob torvaren.nick.use", "perm Bob torvaren.nick.custom", "Bob: /nick zorro12");
            server.await("[Bob] TORVAREN | The name zorro12 is already taken.");
            // The refused nick leaves Bob with his real name.
            assertEquals("Bob", server.host.server().getPlayer(StandInServer.offlineUuid("Bob")).getName());
        }
    }
}
