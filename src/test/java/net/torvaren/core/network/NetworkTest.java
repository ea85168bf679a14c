/*
 * J28-J31 on the stand-in server: /network with live statuses and a click that connects, /play
 * through the proxy's queue or straight to a server, the heartbeat and status refresh with a
 * Server List Ping to another server (a loopback responder) and the game-state MOTD, and the
 * queue bypass into a full server.
 */
package net.torvaren.core.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torvaren.api.Torvaren;
import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.server.GameState;
import net.torvaren.api.server.ServerStatus;
import net.torvaren.core.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkTest {

    /**
     * Status answer for game-1: 3 of 16 players, a version name, and a description holding the
     * game state, which the status reads as WAITING.
     */
    private static final String GAME = "{\"version\":{\"name\":\"Paper 1.21.4\",\"protocol\":769},"
            + "\"players\":{\"online\":3,\"max\":16},\"description\":{\"text\":\"torvaren:waiting:Arena\"}}";

    @TempDir
    Path folder;

    /** servers.yml with this server (lobby-1, nobody listening on its port) and game-1 in group bedwars. */
    private TestServer start(int gamePort, String config, String... options) throws IOException {
        // servers.yml must exist in the data folder before the server starts.
        Files.createDirectories(TestServer.dataFolder(folder));
        // lobby-1 gets a port nobody listens on, so its online status can only come from its own
        // heartbeat. game-1 points at the given port.
        Files.writeString(TestServer.dataFolder(folder).resolve("servers.yml"), """
                servers:
                  lobby-1:
                    display-name: Lobby 1
                    host: 127.0.0.1
                    port: %d
                    group: lobby
                  game-1:
                    display-name: Game 1
                    host: 127.0.0.1
                    port: %d
                    group: bedwars
                """.formatted(closedPort(), gamePort));
        return TestServer.start(folder, "server-id: lobby-1\n" + config, options);
    }

    /**
     * Binds an ephemeral port and frees it again, so connections to that port are expected to be
     * refused.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // ---- J28 /network

    @Test
    void networkMenuShowsLiveStatusesAndConnectsOnClick() throws Exception {
        try (PingResponder game = new PingResponder(GAME); TestServer server = start(game.port(), "")) {
            // While down, the responder closes each connection at once, so game-1 reads as
            // offline.
            game.up = false;
            // The 1.2 s wait lets the first heartbeat, due at 1 s, mark lobby-1 online before the
            // menu opens.
            server.run("join Alice", "op Alice", "wait 1.2", "Alice: /network");
            // this server online by its own heartbeat, the other offline
            server.await("[Alice]   14 RED_CONCRETE ● Game 1");
            assertTrue(server.printed("[Alice]   12 LIME_CONCRETE ● Lobby 1"));
            // Clicking an offline server sends no connect.
            server.run("click Alice 14");
            assertFalse(server.printed("BungeeCord Connect"));

            game.up = true;
            // The click on slot 21 is followed by game-1 showing as online, its stack of three
            // matching the 3 players in GAME.
            server.run("click Alice 21");
            server.await("[Alice]   14 LIME_CONCRETE x3 ● Game 1");
            // Clicking the server the player is already on sends no connect either.
            server.run("click Alice 12");
            assertFalse(server.printed("BungeeCord Connect"));
            server.run("click Alice 14");
            assertTrue(server.printed("[to proxy via Alice] BungeeCord Connect game-1"));
            server.await("[proxy] Alice -> game-1");
        }
    }

    @Test
    void networkMenuRefusesPlayersWithoutPermissionAndTheConsole() throws Exception {
        try (TestServer server = start(closedPort(), "")) {
            server.run("join Bob", "Bob: /network", "/network");
            // Bob gets exactly one prefixed message, the refusal, and no menu.
            assertEquals(List.of("TORVAREN | You do not have permission to do that."),
                    server.sent("Bob").stream().filter(l -> l.startsWith("TORVAREN")).toList());
            assertTrue(server.printed("Only players can do that."));
            assertFalse(server.printed("inventory: Network"));
        }
    }

    // ---- J29 /play

    @Test
    void playJoinsTheProxyQueue() throws Exception {
        try (TestServer server = start(closedPort(), "")) {
            // "BedWars" matches the group bedwars regardless of case, and the request targets
            // "group:bedwars".
            server.run("join Alice", "Alice: /play BedWars");
            // The proxy answers that the player was sent to game-1. The reply uses that server's
            // display name.
            ProxyCalls.answer(server, "Alice", "queue-join", true, "{\"status\":\"sent\",\"server\":\"game-1\"}");
            server.await("Sending you to Game 1...");
            assertTrue(ProxyCalls.request(server, "Alice", "queue-join").toString().contains("\"target\":\"group:bedwars\""));
        }
    }

    @Test
    void playConnectsStraightWhenTheProxyRefuses() throws Exception {
        try (PingResponder game = new PingResponder(GAME); TestServer server = start(game.port(), "")) {
            server.run("join Alice");
            // Refreshing first makes game-1's status known, which a direct connect needs to pick a
            // free server.
            TorvarenProvider.get().serverStatus().refresh().join();
            server.run("Alice: /play bedwars");
            // A refused queue-join falls back to connecting to game-1 directly.
            ProxyCalls.answer(server, "Alice", "queue-join", false, "queue off on the proxy");
            server.await("[proxy] Alice -> game-1");
            assertTrue(server.printed("[to proxy via Alice] BungeeCord Connect game-1"));
        }
    }

    @Test
    void playConnectsStraightWithTheQueueModuleOff() throws Exception {
        try (PingResponder game = new PingResponder(GAME);
             TestServer server = start(game.port(), "modules:\n  queue: false\n")) {
            server.run("join Alice");
            TorvarenProvider.get().serverStatus().refresh().join();
            server.run("Alice: /play bedwars");
            server.await("[proxy] Alice -> game-1");
            assertFalse(server.printed("queue-join"));
            List<String> output = server.output();
            // The message names the server by its id, not its display name, and comes before the
            // proxy moves the player.
            assertTrue(output.indexOf("[Alice] TORVAREN | Sending you to game-1...") < output.indexOf("[proxy] Alice -> game-1"));
        }
    }

    @Test
    void playTellsUsageUnknownGroupAndNoFreeServer() throws Exception {
        try (TestServer server = start(closedPort(), "modules:\n  queue: false\n")) {
            // Awaiting the last reply also means the two earlier ones have been printed. The
            // bedwars server sits on a closed port, so none is free.
            server.run("join Alice", "Alice: /play", "Alice: /play nope", "Alice: /play bedwars");
            server.await("[Alice] TORVAREN | No bedwars server is free right now.");
            assertTrue(server.printed("[Alice] Usage: /play [group]"));
            assertTrue(server.printed("[Alice] TORVAREN | There is no game called nope."));
            assertFalse(server.printed("BungeeCord Connect"));
        }
    }

    // ---- J30 network status

    @Test
    void heartbeatsAndRefreshFillTheStatusAndTheMotdCarriesTheGameState() throws Exception {
        try (PingResponder game = new PingResponder(GAME); TestServer server = start(game.port(), "")) {
            Torvaren api = TorvarenProvider.get();
            List<Long> beats = new CopyOnWriteArrayList<>();
            // Records when each heartbeat arrives, to measure the gap between them.
            api.messageBus().subscribe("torvaren:heartbeat", message -> beats.add(System.currentTimeMillis()));
            // heartbeats at 1 s and 6 s, the first refresh at 2 s
            for (int i = 0; i < 100 && beats.size() < 2; i++) server.run("wait 0.1");
            assertEquals(2, beats.size());
            // The two beats must lie 5000 ms apart, give or take 1000 ms.
            assertTrue(Math.abs(beats.get(1) - beats.get(0) - 5000) < 1000);
            ServerStatus here = api.serverStatus().status("lobby-1").orElseThrow();
            assertTrue(here.online() && here.torvaren());
            ServerStatus other = api.serverStatus().status("game-1").orElseThrow();
            assertTrue(other.online());
            assertEquals(3, other.players());
            assertEquals(16, other.maxPlayers());
            assertEquals("Paper 1.21.4", other.version());
            // WAITING is read from "torvaren:waiting:Arena" in GAME's description.
            assertEquals(GameState.WAITING, other.state());

            // Before any game state is set, the MOTD is the server's default.
            server.run("ping");
            assertTrue(server.printed("[ping] A Minecraft Server | 0/20"));
            // Setting RUNNING on Arena rewrites the MOTD to torvaren:RUNNING:Arena, the same form
            // GAME's description uses.
            api.gameState().state(GameState.RUNNING, "Arena");
            server.run("ping");
            assertTrue(server.printed("[ping] torvaren:RUNNING:Arena | 0/20"));
        }
    }

    @Test
    void motdStaysWhenWritingItIsOff() throws Exception {
        // With write-motd off, setting a game state leaves the default MOTD in place.
        try (TestServer server = start(closedPort(), "game-state:\n  write-motd: false\n")) {
            TorvarenProvider.get().gameState().state(GameState.RUNNING, "Arena");
            server.run("ping");
            assertTrue(server.printed("[ping] A Minecraft Server | 0/20"));
        }
    }

    // ---- J31 queue bypass

    @Test
    void fullServerLetsOnlyBypassHoldersIn() throws Exception {
        // Bob may bypass everywhere, Carol on lobby-1, Dave on group lobby. Erin's bypass is for
        // bedwars, which does not cover this server, and Frank has none.
        Files.writeString(folder.resolve("luckperms.json"), """
                {"groups": {"all": {"permissions": {"torvaren.queue.bypass": true}},
                            "server": {"permissions": {"torvaren.queue.bypass.lobby-1": true}},
                            "group": {"permissions": {"torvaren.queue.bypass.lobby": true}},
                            "other": {"permissions": {"torvaren.queue.bypass.bedwars": true}}},
                 "users": {"Bob": "all", "Carol": "server", "Dave": "group", "Erin": "other"}}
                """);
        // The "luckperms" option loads the luckperms.json written above.
        try (TestServer server = start(closedPort(), "", "luckperms")) {
            // One slot: Alice fills it, and everyone after her gets in only with a matching
            // bypass.
            server.host.server().setMaxPlayers(1);
            server.run("join Alice", "join Bob", "join Carol", "join Dave", "join Erin", "join Frank");
            for (String name : List.of("Bob", "Carol", "Dave")) {
                // A non-null lookup means the player is still online and was not kicked.
                assertTrue(server.host.player(name) != null, name + " bypasses");
            }
            assertTrue(server.printed("[Erin] kicked: The server is full!"));
            assertTrue(server.printed("[Frank] kicked: The server is full!"));
        }
    }
}
