/*
 * J25-J27, with the test playing the proxy: report-menu, punish-menu and reports-menu frames open
 * menus whose clicks answer with report, punish and reports-click frames; operator and locale
 * frames after join, /op, /deop and a locale change; an arrival frame tells the daily reminder
 * the player only switched servers; netexec commands over Redis run for this server only.
 */
package net.torvaren.core.moderation;

import java.nio.file.Path;
import java.util.UUID;

import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.JedisPooled;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModerationTest {

    private static final UUID ALICE = StandInServer.offlineUuid("Alice");
    private static final UUID BOB = StandInServer.offlineUuid("Bob");
    private static final String TO_PROXY = "[to proxy via Alice] torvaren:moderation ";

    @TempDir
    Path folder;

    /**
     * Builds a console command that delivers a frame of the given type on Alice's connection, with
     * her UUID already filled in.
     */
    private static String frame(String type, String fields) {
        return "message Alice torvaren:moderation {\"type\":\"" + type + "\",\"uuid\":\"" + ALICE + "\"," + fields + "}";
    }

    @Test
    void proxyMenusSendTheirChoicesBack() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            server.run("join Alice", "join Bob", "wait 1.1");
            // The second reason has "nope" as its icon, which is not a valid material.
            server.run(frame("report-menu", "\"target\":\"" + BOB + "\",\"target-name\":\"Bob\",\"reasons\":["
                    + "{\"id\":\"hacks\",\"name\":\"Hacking\",\"icon\":\"DIAMOND_SWORD\"},{\"id\":\"chat\",\"name\":\"Chat\",\"icon\":\"nope\"}]"));
            assertTrue(server.printed("[Alice] inventory: Report Bob (27 slots)"));
            // The invalid icon falls back to PAPER. The first reason, in slot 12, is the one
            // clicked next.
            assertTrue(server.printed("[Alice]   14 PAPER Chat"));
            server.run("click Alice 12");
            assertTrue(server.printed(TO_PROXY + "{\"type\":\"report\",\"uuid\":\"" + ALICE + "\",\"target\":\"" + BOB + "\",\"reason\":\"hacks\"}"), String.join("\n", server.output()));

            // The single punish template ends up in slot 13, which the click in the same run
            // picks.
            server.run(frame("punish-menu", "\"target\":\"" + BOB + "\",\"title\":\"Punish Bob\",\"head\":\"Bob\","
                    + "\"templates\":[{\"id\":\"ban-1d\",\"icon\":\"BARRIER\",\"name\":\"Ban 1d\"}]"), "click Alice 13");
            assertTrue(server.printed(TO_PROXY + "{\"type\":\"punish\",\"uuid\":\"" + ALICE + "\",\"target\":\"" + BOB + "\",\"template\":\"ban-1d\"}"));

            // Two rows give 18 slots. The item at slot 20 lies outside them and is dropped, which
            // the next assertions check.
            server.run(frame("reports-menu", "\"session\":7,\"title\":\"Reports\",\"rows\":2,\"items\":["
                    + "{\"slot\":3,\"name\":\"Report 1\",\"action\":\"claim:1\",\"close\":true},{\"slot\":20,\"name\":\"Outside\"}]"));
            assertTrue(server.printed("[Alice] inventory: Reports (18 slots)"));
            assertFalse(server.printed("Outside"));
            // The click answers with the menu's session 7 and the clicked item's action string.
            server.run("click Alice 3");
            assertTrue(server.printed(TO_PROXY + "{\"type\":\"reports-click\",\"uuid\":\"" + ALICE + "\",\"session\":7,\"action\":\"claim:1\"}"));

            // A report-menu frame without target or reasons is logged as malformed instead of
            // opening a menu.
            server.run("message Alice torvaren:moderation {\"type\":\"report-menu\",\"uuid\":\"" + ALICE + "\"}");
            assertTrue(server.printed("Ignoring malformed moderation message"));
        }
    }

    @Test
    void operatorLocaleAndArrivalReachTheirReaders() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // The arrival frame says Alice came from lobby-2, that is, she only switched servers.
            server.run("join Alice", frame("arrival", "\"from\":\"lobby-2\""), "join Bob");
            // Joining alone sends Alice's operator flag (false) and her locale.
            server.await(TO_PROXY + "{\"type\":\"operator\",\"uuid\":\"" + ALICE + "\",\"op\":false}");
            server.await(TO_PROXY + "{\"type\":\"locale\",\"uuid\":\"" + ALICE + "\",\"locale\":\"en-US\"}");

            // Clears the output so the awaits below only match frames sent after this point.
            server.clear();
            server.run("/op Alice");
            server.await(TO_PROXY + "{\"type\":\"operator\",\"uuid\":\"" + ALICE + "\",\"op\":true}");
            // Alice is op by now, so she can deop herself, which sends op:false.
            server.run("Alice: /deop Alice");
            server.await(TO_PROXY + "{\"type\":\"operator\",\"uuid\":\"" + ALICE + "\",\"op\":false}");
            // The locale is set as de_DE and goes to the proxy as de-DE.
            server.run("locale Alice de_DE");
            server.await(TO_PROXY + "{\"type\":\"locale\",\"uuid\":\"" + ALICE + "\",\"locale\":\"de-DE\"}");

            // Bob joined after Alice, so a reminder for Alice would have come first.
            server.await("[Bob] TORVAREN | Your daily reward is ready");
            // Alice gets no reminder because her arrival frame marked her as only switching
            // servers.
            assertFalse(server.sent("Alice").stream().anyMatch(line -> line.contains("Your daily reward is ready")));
        }
    }

    @Test
    void netexecRunsCommandsMeantForThisServer() throws Exception {
        String config = "server-id: lobby-1\nredis:\n  enabled: true\n  host: 127.0.0.1\n  port: 6379\n";
        try (TestServer server = TestServer.start(folder, config, new String[0]);
             JedisPooled redis = new JedisPooled("127.0.0.1", 6379)) {
            server.run("join Alice");
            // Aimed at another server, so this server must not run it; the isOp check further down
            // confirms that.
            publish(redis, "server:lobby-2", "op Alice");
            // "group:lobby" reaches this server, which is why the time changes to night.
            publish(redis, "group:lobby", "night");
            server.await("Set the time to night in world.");
            publish(redis, "all", "day");
            server.await("Set the time to day in world.");
            // The log line names the actor from the payload.
            assertTrue(server.printed("[INFO] [TorvarenCore] netexec by Admin: night"));
            assertFalse(server.host.player("Alice").isOp());
            // A bare server id is also accepted as a target and reaches this server.
            publish(redis, "lobby-1", "op Alice");
            server.await("Made Alice a server operator");
        }
    }

    /**
     * The payload JSON is turned into a JSON string literal, so payloadJson holds it as escaped
     * text, not as a nested object. Only quotes are escaped. publish returns the subscriber count,
     * so more than zero shows the server is subscribed.
     */
    private static void publish(JedisPooled redis, String target, String command) {
        String payload = "{\"target\":\"" + target + "\",\"command\":\"" + command + "\",\"actor\":\"Admin\"}";
        String message = "{\"id\":\"" + UUID.randomUUID() + "\",\"channel\":\"torvaren:netexec\",\"sourceServer\":\"proxy\","
                + "\"timestamp\":0,\"payloadJson\":" + com.google.gson.JsonParser.parseString("\"" + payload.replace("\"", "\\\"") + "\"") + "}";
        assertTrue(redis.publish("torvaren:netexec", message) > 0);
    }
}
