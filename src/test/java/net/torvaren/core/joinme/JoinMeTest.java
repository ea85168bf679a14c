/*
 * J32 /joinme on the stand-in server, the test playing the proxy-side plugin: create (check and
 * create answered, the cost taken, refunded when the create fails), preview, list, join, cancel
 * (own, and another's only with torvaren.joinme.cancel), a proxy that does not answer, and
 * joinme-arrival frames placing the arriving player and publishing JoinMeArrivedEvent, skin faces.
 */
package net.torvaren.core.joinme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.joinme.JoinMeArrivedEvent;
import net.torvaren.api.skin.SkinFaces;
import net.torvaren.core.TestServer;
import net.torvaren.core.network.ProxyCalls;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JoinMeTest {

    /**
     * The check answer the proxy gives before a create: a cost of 100 coins, 60000 ms lifetime and
     * 10 joins, all wrapped under "terms". The create tests depend on the cost: Alice's 500 drops
     * to 400, and Carol's 50 is not enough.
     */
    private static final String TERMS = "{\"terms\":{\"status\":\"success\",\"currency\":\"coins\",\"cost\":100,"
            + "\"lifetime\":60000,\"max-joins\":10,\"audience\":{\"scope\":\"network\",\"groups\":[],\"circles\":[]}}}";

    @TempDir
    Path folder;

    /**
     * Builds one JoinMe as the proxy would describe it, always with id abcd1234, on lobby-1 in
     * group lobby, WAITING, with 1 of 20 players. The expiry is set 60000 ms after the call, and
     * the list renders that remaining time as "1:00 left".
     */
    private static String joinMe(UUID creator, String name) {
        long now = System.currentTimeMillis();
        return "{\"id\":\"abcd1234\",\"creator\":\"" + creator + "\",\"creator-name\":\"" + name + "\",\"shown-name\":\""
                + name + "\",\"server\":\"lobby-1\",\"group\":\"lobby\",\"world\":\"world\",\"state\":\"WAITING\","
                + "\"placeholders\":{\"players\":\"1\",\"max_players\":\"20\"},\"max-joins\":10,\"joins\":0,\"created\":"
                + now + ",\"expires\":" + (now + 60000) + "}";
    }

    /**
     * Reads the balance through the public economy API and blocks on the future, so the value is
     * current when the assertion runs.
     */
    private static long coins(UUID player) {
        return TorvarenProvider.get().economy().balance(player, Currency.COINS).join();
    }

    /**
     * Joins and ops the player so every /joinme permission check passes. It then deposits the
     * given coins and returns the player's UUID for balance checks.
     */
    private static UUID richOp(TestServer server, String name, long coins) {
        server.run("join " + name, "op " + name);
        UUID id = server.host.player(name).getUniqueId();
        TorvarenProvider.get().economy().deposit(id, Currency.COINS, coins).join();
        return id;
    }

    @Test
    void createPreviewListJoinAndCancel() throws Exception {
        // The server id lobby-1 matches the "server" field of the JoinMe built above.
        try (TestServer server = TestServer.start(folder, "server-id: lobby-1\n")) {
            UUID alice = richOp(server, "Alice", 500);
            // A bare /joinme starts a create, which shows in the joinme-check request the next
            // line answers. Bob joins first so that later there is a second player to list and
            // join.
            server.run("join Bob", "Alice: /joinme");
            // Each answer first waits for the matching request line. Answering the check in turn
            // is what makes the plugin send the create request answered next.
            ProxyCalls.answer(server, "Alice", "joinme-check", true, TERMS);
            ProxyCalls.answer(server, "Alice", "joinme-create", true,
                    "{\"result\":{\"status\":\"success\",\"joinme\":" + joinMe(alice, "Alice") + "}}");
            server.await("[Alice] TORVAREN | Your JoinMe for Lobby 1 was sent.");
            // 500 deposited minus the cost of 100 from TERMS leaves 400 once the create has
            // succeeded.
            assertEquals(400, coins(alice));

            server.run("Alice: /joinme preview");
            ProxyCalls.answer(server, "Alice", "joinme-preview", true, "{\"result\":{\"status\":\"success\"}}");
            server.await("[Alice] TORVAREN | This is how your JoinMe looks.");

            server.run("Bob: /joinme list");
            ProxyCalls.answer(server, "Bob", "joinme-list", true, "{\"joinmes\":[" + joinMe(alice, "Alice") + "]}");
            // Each part of the entry comes from the JoinMe: creator, server display name, group,
            // state, players/max from the placeholders, and time left from "expires".
            server.await("[Bob] Alice on Lobby 1 (Lobby), Waiting, 1/20, 1:00 left");
            assertTrue(server.printed("[Bob] JoinMes (1):"));

            // what a click on the list entry runs
            server.run("Bob: /joinme join ABCD1234");
            assertTrue(ProxyCalls.answer(server, "Bob", "joinme-join", true, "{\"result\":{\"status\":\"success\",\"joinme\":"
                    + joinMe(alice, "Alice") + "}}").toString().contains("\"id\":\"abcd1234\""));
            server.await("[Bob] TORVAREN | Joining Alice on Lobby 1...");

            server.run("Alice: /joinme cancel");
            // With no argument, cancel targets the sender's own JoinMe, so the request names
            // Alice's UUID as creator.
            assertTrue(ProxyCalls.answer(server, "Alice", "joinme-cancel", true, "{\"cancelled\":true}")
                    .toString().contains("\"creator\":\"" + alice + "\""));
            server.await("[Alice] TORVAREN | Your JoinMe was cancelled.");
        }
    }

    @Test
    void costIsRefundedWhenTheCreateFailsAndRequiredUpFront() throws Exception {
        try (TestServer server = TestServer.start(folder, "server-id: lobby-1\n")) {
            UUID alice = richOp(server, "Alice", 500);
            server.run("Alice: /joinme create");
            ProxyCalls.answer(server, "Alice", "joinme-check", true, TERMS);
            // Refused with the error "no room". ProxyCalls turns that into an ok:false answer
            // frame.
            ProxyCalls.answer(server, "Alice", "joinme-create", false, "no room");
            server.await("[Alice] TORVAREN | JoinMe failed, please try again.");
            // The balance is back at 500, so the 100 taken for the create was refunded when the
            // create failed.
            assertEquals(500, coins(alice));

            // 50 coins is below the cost of 100 in TERMS.
            richOp(server, "Carol", 50);
            server.run("Carol: /joinme create");
            ProxyCalls.answer(server, "Carol", "joinme-check", true, TERMS);
            server.await("[Carol] TORVAREN | You cannot afford a JoinMe.");
            // Matches the start of a create request whose draft names Carol as creator. Its
            // absence shows the cost is checked after the terms arrive and before any create is
            // sent.
            assertFalse(server.printed("\"action\":\"joinme-create\",\"body\":{\"draft\":{\"spot\":{\"creator\":\""
                    + server.host.player("Carol").getUniqueId()));
        }
    }

    @Test
    void cancellingAnothersJoinMeNeedsThePermission() throws Exception {
        try (TestServer server = TestServer.start(folder, "server-id: lobby-1\n")) {
            // Bob has torvaren.joinme but not torvaren.joinme.cancel. Cancelling someone else's
            // JoinMe is refused at once, before any proxy call.
            server.run("join Alice", "join Bob", "perm Bob torvaren.joinme", "Bob: /joinme cancel Alice");
            assertTrue(server.printed("[Bob] TORVAREN | You do not have permission to do that."));
            UUID alice = server.host.player("Alice").getUniqueId();

            // With the permission, cancelling by creator name first lists the JoinMes to find
            // Alice's, then cancels it by id.
            server.run("perm Bob torvaren.joinme.cancel", "Bob: /joinme cancel Alice");
            // calls without a carrier go through any online player
            ProxyCalls.answer(server, "Alice", "joinme-list", true, "{\"joinmes\":[" + joinMe(alice, "Alice") + "]}");
            // The cancel request carries the id abcd1234 taken from the list answer.
            assertTrue(ProxyCalls.answer(server, "Alice", "joinme-cancel", true, "{\"cancelled\":true}")
                    .toString().contains("\"id\":\"abcd1234\""));
            server.await("[Bob] TORVAREN | Cancelled the JoinMe of Alice.");
        }
    }

    @Test
    void unansweredCallsGiveTheUnavailableMessageAfterTheTimeout() throws Exception {
        try (TestServer server = TestServer.start(folder, "server-id: lobby-1\n")) {
            // Preview and list are sent and left unanswered. After 4 seconds the unavailable
            // message must not have appeared yet, so the timeout is longer than that.
            server.run("join Alice", "op Alice", "Alice: /joinme preview", "Alice: /joinme list", "wait 4");
            assertFalse(server.printed("[Alice] TORVAREN | JoinMe is not available right now."));
            server.await("[Alice] TORVAREN | JoinMe is not available right now.");
            server.run("wait 0.3");
            // Exactly two messages, one for each unanswered call; the extra 0.3 s shows neither
            // message repeats.
            assertEquals(2, server.sent("Alice").stream()
                    .filter("TORVAREN | JoinMe is not available right now."::equals).count());
        }
    }

    @Test
    void arrivalPlacesThePlayerAsJoinmeYmlSaysAndPublishesTheEvent() throws Exception {
        try (TestServer server = TestServer.start(folder, "server-id: lobby-1\n")) {
            // The subscriber may be called off the test thread, so a thread-safe list collects the
            // events.
            List<JoinMeArrivedEvent> arrived = new CopyOnWriteArrayList<>();
            TorvarenProvider.get().events().subscribe(JoinMeArrivedEvent.class, arrived::add);
            server.run("join Alice", "join Bob");
            Player alice = server.host.player("Alice");
            Player bob = server.host.player("Bob");
            // Alice is moved well away from the world spawn, so the two placements end up at
            // clearly different distances from her.
            Location away = new Location(alice.getWorld(), 100, 70, -40);
            // The teleport runs on the server's main thread through callOnMain.
            server.host.server().callOnMain(() -> alice.teleport(away));
            // Plays the proxy announcing that Bob arrived through Alice's JoinMe. The frame comes
            // in on Bob's connection and names his UUID.
            String frame = "message Bob torvaren:moderation {\"type\":\"joinme-arrival\",\"uuid\":\"" + bob.getUniqueId()
                    + "\",\"joinme\":" + joinMe(alice.getUniqueId(), "Alice") + "}";

            // default: the spawn of the creator's world, where Bob already is
            server.run(frame, "wait 0.7");
            assertEquals(JoinMeArrivedEvent.Placement.WORLD_SPAWN, arrived.getFirst().placement());
            // More than 50 blocks from Alice, so Bob was not placed next to her.
            assertTrue(bob.getLocation().distance(away) > 50);
            assertTrue(server.printed("[Bob] You joined Alice on lobby-1 in world."));

            // joinme.yml lives in the plugin's data folder and holds "position: spawn" after the
            // first start. The edit switches it to "position: creator".
            Path yml = TestServer.dataFolder(folder).resolve("joinme.yml");
            Files.writeString(yml, Files.readString(yml).replace("position: spawn", "position: creator"));
            // Alice is opped so she may run the reload, which picks up the edited joinme.yml. The
            // same frame is then sent again.
            server.run("op Alice", "Alice: /torvaren reload", frame, "wait 0.7");
            assertEquals(JoinMeArrivedEvent.Placement.NEAR_CREATOR, arrived.get(1).placement());
            assertEquals(bob.getUniqueId(), arrived.get(1).player());
            // Within one block of Alice's new location, so NEAR_CREATOR puts Bob at the creator.
            assertTrue(bob.getLocation().distance(away) < 1);
        }
    }

    @Test
    void skinFacesOfPlayersWithoutTexturesAreTheirDefaultFace() throws Exception {
        try (TestServer server = TestServer.start(folder, "server-id: lobby-1\n")) {
            server.run("join Alice");
            UUID alice = server.host.player("Alice").getUniqueId();
            // orElseThrow fails the test if the skin-face service is not present.
            SkinFaces faces = TorvarenProvider.get().skinFaces().orElseThrow();
            // A player with no skin textures must get back the same face that defaultFace gives,
            // within 5 seconds.
            assertEquals(faces.defaultFace(alice), faces.face(alice).get(5, TimeUnit.SECONDS));
        }
    }
}
