/* J16 and J17: /rank with the LuckPerms stand-in (groups with prefix, suffix, weight and meta) and without it, and the rank shown in chat and the tab list. */
package net.torvaren.core.rank;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.player.RankDisplay;
import net.torvaren.api.player.RankSources;
import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rank display is checked in three places: /rank replies, chat lines and the scoreboard teams that
 * drive the tab list.
 */
class RankTest {

    @TempDir
    Path folder;

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void rankCommandWithLuckPermsSetsTheGroupThatChatAndTablistShow() throws Exception {
        // admin has weight 100, a gold name-color meta and the torvaren.rank.admin permission; vip
        // has weight 50; Alice is in admin, and Bob, who is not listed, falls to default.
        Files.writeString(folder.resolve("luckperms.json"), """
                {"groups": {"admin": {"prefix": "&c[Admin]", "suffix": "&7*", "weight": 100,
                  "meta": {"name-color": "gold"}, "permissions": {"torvaren.rank.admin": true}},
                 "vip": {"prefix": "&a[VIP]", "weight": 50}},
                 "users": {"Alice": "admin"}}""");
        try (TestServer server = TestServer.start(folder, "", "luckperms")) {
            // In order: Bob lacks the permission, /rank with no arguments prints the usage, the
            // group nope is refused, and /rank Bob reports Bob's group.
            server.run("join Alice", "join Bob", "Bob: /rank Alice", "Alice: /rank", "Alice: /rank Bob nope", "Alice: /rank Bob");
            assertTrue(server.sent("Bob").contains("TORVAREN | You do not have permission to do that."));
            assertTrue(server.sent("Alice").containsAll(List.of("Usage: /rank [player] [group]", "TORVAREN | There is no group nope.")));
            // The group lookup answers later, so the reply is awaited rather than read at once.
            server.await("[Alice] Bob has the rank default.");

            Scoreboard board = server.host.player("Bob").getScoreboard();
            Team alice = board.getEntryTeam("Alice");
            // Plain serialization drops the & colour codes, and the shown texts gain a space after
            // the prefix and before the suffix: &c[Admin] becomes "[Admin] " and &7* becomes " *".
            assertEquals("[Admin] ", plain(alice.prefix()));
            assertEquals(" *", plain(alice.suffix()));
            // The name-color meta gold becomes the team colour.
            assertEquals(NamedTextColor.GOLD, alice.color());
            // Team names sort by weight, so admin with 100 sorts before Bob's default group.
            assertTrue(alice.getName().compareTo(board.getEntryTeam("Bob").getName()) < 0);

            // VIP is accepted and stored as vip.
            server.run("Alice: /rank Bob VIP");
            server.await("[Alice] TORVAREN | Bob now has the rank vip.");
            server.run("Alice: hello", "Bob: hi");
            server.await("[Alice] [VIP] Bob: hi");
            // The chat format places the prefix before the name and the suffix after it.
            assertTrue(server.sent("Bob").contains("[Admin] Alice *: hello"));
        }
    }

    @Test
    void withoutLuckPermsRankCommandTellsAdminsItIsMissing() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Alice is op, so she reaches the missing-LuckPerms message; Bob is not, so he is
            // refused before that.
            server.run("op Alice", "join Alice", "join Bob", "Alice: /rank Bob vip", "Bob: /rank Bob");
            assertTrue(server.sent("Alice").contains("TORVAREN | Ranks need LuckPerms, which is not installed."));
            assertTrue(server.sent("Bob").contains("TORVAREN | You do not have permission to do that."));
        }
    }

    @Test
    void anotherRankPluginsSourceGoesBeforeTheDefaultRank() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // The source answers Hero in aqua with weight 20 for Bob and RankDisplay.NONE for
            // everyone else, so Alice, as op, keeps the default Admin rank.
            Subscription source = RankSources.global().register(uuid -> Optional.of(uuid.equals(StandInServer.offlineUuid("Bob"))
                    ? new RankDisplay("Hero", Component.text("Hero"), Component.empty(), NamedTextColor.AQUA, null, 20)
                    : RankDisplay.NONE));
            try {
                server.run("op Alice", "join Alice", "join Bob", "Bob: hi", "Alice: hey");
                // Bob receives Alice's line later than his own chat, so waiting for it means both
                // lines are in.
                server.await("[Bob] Admin Alice: hey");
                assertTrue(server.sent("Alice").contains("Hero Bob: hi"));
                Scoreboard board = server.host.player("Alice").getScoreboard();
                assertEquals(NamedTextColor.AQUA, board.getEntryTeam("Bob").color());
                // weight 20 of the source sorts above the default admin weight 1
                assertTrue(board.getEntryTeam("Bob").getName().compareTo(board.getEntryTeam("Alice").getName()) < 0);
            } finally {
                // RankSources.global() outlives the server, so the source is removed even when an
                // assertion fails, which keeps it out of later tests.
                source.unsubscribe();
            }
        }
    }
}
