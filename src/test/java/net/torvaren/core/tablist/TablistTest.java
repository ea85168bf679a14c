/* J11: the tab list's header and footer, teams sorted by rank weight with the rank prefix, a contributor's lines and tags, and the entry dropped on quit. */
package net.torvaren.core.tablist;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.core.CoreApi;
import net.torvaren.core.TestServer;
import net.torvaren.core.api.TablistContributor;
import net.torvaren.stubs.server.StandInPlayer;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TablistTest {

    @TempDir
    Path folder;

    /**
     * Flattens a component to its text so that headers, footers and prefixes can be compared as
     * plain strings.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void headerFooterAndTeamsSortedByRank() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // The contributor adds one header line for every viewer and a tag only in front of
            // Bob; every other target gets an empty prefix.
            CoreApi.get().tablist().orElseThrow().register(new TablistContributor() {
                @Override
                public List<Component> header(Player viewer) {
                    return List.of(Component.text("Lobby"));
                }

                @Override
                public Component prefix(Player viewer, Player target) {
                    return target.getName().equals("Bob") ? Component.text("[TAG]") : Component.empty();
                }
            });
            // Alice is opped before she joins, which gives her the Admin rank prefix seen below.
            server.run("op Alice", "join Alice", "join Bob", "join Carl");
            StandInPlayer bob = (StandInPlayer) server.host.player("Bob");
            // The header holds the built-in lines followed by the contributor's "Lobby" line; the
            // footer holds only the player count.
            assertEquals("TORVAREN\nPlayers online: 3\nLobby", plain(bob.playerListHeader()));
            assertEquals("Players online: 3", plain(bob.playerListFooter()));

            Scoreboard board = bob.getScoreboard();
            // Each prefix ends in a space; Alice's comes from her rank and Bob's from the
            // contributor's tag.
            assertEquals("Admin ", plain(board.getEntryTeam("Alice").prefix()));
            assertEquals("[TAG] ", plain(board.getEntryTeam("Bob").prefix()));
            // the admin's weight puts her first, the others follow by name
            List<String> order = List.of(board.getEntryTeam("Alice").getName(), board.getEntryTeam("Bob").getName(),
                    board.getEntryTeam("Carl").getName());
            // The tab list orders entries by team name, so sorting the names must leave the Alice,
            // Bob, Carl order unchanged.
            assertEquals(order.stream().sorted().toList(), order);

            server.run("quit Carl");
            // Quitting removes Carl's team entry from the scoreboard Bob sees.
            assertNull(board.getEntryTeam("Carl"));
        }
    }
}
