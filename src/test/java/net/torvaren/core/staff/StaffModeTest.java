/*
 * J23: /mod (/staff) switches staff mode with the vanish and nick that staff-mode.* ask for, the
 * mode comes back after a rejoin and it needs torvaren.staff.mode (StartTest: the module off
 * removes the command).
 */
package net.torvaren.core.staff;

import java.nio.file.Path;
import java.util.UUID;

import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaffModeTest {

    private static final UUID ALICE = StandInServer.offlineUuid("Alice");

    @TempDir
    Path folder;

    @Test
    void staffModeVanishesNicksAndSurvivesARejoin() throws Exception {
        // The config text turns on both the nick and the vanish options under staff-mode before
        // the server starts, so /mod has both effects to apply.
        try (TestServer server = TestServer.start(folder, "staff-mode:\n  nick: true\n  vanish: true\n", new String[0])) {
            server.run("join Alice", "join Bob", "Bob: /mod");
            // Bob is neither opped nor granted torvaren.staff.mode, so his /mod is refused and the
            // refusal is the last line sent to him.
            assertEquals("TORVAREN | You do not have permission to do that.", server.sent("Bob").getLast());

            // /staff reaches the same toggle as /mod; the short wait gives the server time to
            // apply the nick and the vanish before the checks read them.
            server.run("op Alice", "Alice: /staff", "wait 0.3");
            Player alice = server.host.server().getPlayer(ALICE);
            // Her current name is kept because, once nicked, the console commands must address her
            // by it, as the quit below does.
            String nick = alice.getName();
            assertNotEquals("Alice", nick);
            assertTrue(server.sent("Alice").contains("TORVAREN | Staff mode on: nicked and vanished."));
            assertFalse(server.host.player("Bob").canSee(alice));

            server.clear();
            // She quits under the nick and rejoins as Alice; the two-second wait covers restoring
            // the mode and sending her the reminder.
            server.run("quit " + nick, "join Alice", "wait 2");
            alice = server.host.server().getPlayer(ALICE);
            assertNotEquals("Alice", alice.getName());
            assertFalse(server.host.player("Bob").canSee(alice));
            // Messages are looked up under the name she holds after the rejoin, which is the nick
            // again.
            assertTrue(server.sent(alice.getName()).contains("Staff mode is on"));

            // A second /mod turns the mode off, which should give back her real name and make her
            // visible to Bob.
            server.run(alice.getName() + ": /mod", "wait 0.3");
            alice = server.host.server().getPlayer(ALICE);
            assertEquals("Alice", alice.getName());
            assertTrue(server.host.player("Bob").canSee(alice));
            assertTrue(server.printed("TORVAREN | Staff mode off."));
        }
    }
}
