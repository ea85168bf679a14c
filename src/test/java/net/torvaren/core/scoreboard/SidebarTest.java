/* J12: a SidebarProvider registered through CoreApi.sidebar() fills the board of the players it applies to, under sidebar.title. */
package net.torvaren.core.scoreboard;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.event.Subscription;
import net.torvaren.core.CoreApi;
import net.torvaren.core.TestServer;
import net.torvaren.core.api.SidebarProvider;
import net.torvaren.stubs.server.StandInScoreboard;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A provider is registered while two players are online, then removed, and each player's sidebar
 * lines are read after a wait.
 */
class SidebarTest {

    @TempDir
    Path folder;

    private static List<String> sidebar(TestServer server, String player) {
        // The cast reads the shown sidebar lines from top to bottom.
        return ((StandInScoreboard) server.host.player(player).getScoreboard()).sidebar();
    }

    @Test
    void aRegisteredProviderFillsTheBoardOfThePlayersItAppliesTo() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "join Bob");
            Subscription subscription = CoreApi.get().sidebar().orElseThrow().register(new SidebarProvider() {
                @Override
                public Component title(Player player) {
                    // A null title leaves the objective showing the configured sidebar.title, read
                    // below as TORVAREN.
                    return null;
                }

                @Override
                public List<Component> lines(Player player) {
                    return List.of(Component.text("Hello " + player.getName()), Component.text("Coins: 0"));
                }

                @Override
                public boolean appliesTo(Player player) {
                    // Only Alice is covered, so Bob's board must stay empty.
                    return player.getName().equals("Alice");
                }
            });
            // The wait of just over a second gives the sidebar time to update before it is read.
            server.run("wait 1.1");
            assertEquals(List.of("Hello Alice", "Coins: 0"), sidebar(server, "Alice"));
            var objective = server.host.player("Alice").getScoreboard().getObjective(DisplaySlot.SIDEBAR);
            assertEquals("TORVAREN", PlainTextComponentSerializer.plainText().serialize(objective.displayName()));
            assertTrue(sidebar(server, "Bob").isEmpty());

            // After the unsubscribe and another wait, Alice's lines are gone.
            subscription.unsubscribe();
            server.run("wait 1.1");
            assertTrue(sidebar(server, "Alice").isEmpty());
        }
    }
}
