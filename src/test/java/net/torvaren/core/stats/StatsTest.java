/* J34: /stats over stats recorded through the API, game pages, others, unknown players and the stat placeholders. */
package net.torvaren.core.stats;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.stats.StatsService;
import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatsTest {

    @TempDir
    Path folder;

    private static final UUID ALICE = StandInServer.offlineUuid("Alice");
    private static final UUID BOB = StandInServer.offlineUuid("Bob");

    @Test
    void statsRecordedThroughTheApiShowInStatsAndPlaceholders() throws Exception {
        // The closing placeholder check with papi relies on the server being started with
        // "placeholderapi".
        try (TestServer server = TestServer.start(folder, "", "placeholderapi")) {
            server.run("join Alice", "join Bob");
            StatsService stats = TorvarenProvider.get().stats().orElseThrow();
            // Each API call returns a future; waiting up to five seconds on it makes sure the
            // value is stored before /stats reads it.
            stats.increment(ALICE, "kills", 5).get(5, TimeUnit.SECONDS);
            stats.set(ALICE, "coins", 40).get(5, TimeUnit.SECONDS);
            stats.record(ALICE, "best-height", 12).get(5, TimeUnit.SECONDS);
            // record keeps the best value, so writing 8 after 12 leaves 12, as the "Best height:
            // 12" line shows.
            stats.record(ALICE, "best-height", 8).get(5, TimeUnit.SECONDS);
            stats.increment(BOB, "kills", 2).get(5, TimeUnit.SECONDS);
            // Eleven stats, statb to statl with values 1 to 11, go under the bedwars prefix so its
            // game page needs two pages of ten.
            for (int i = 1; i <= 11; i++) {
                stats.set(ALICE, "bedwars.stat" + (char) ('a' + i), i).get(5, TimeUnit.SECONDS);
            }
            server.run("Alice: /stats");
            // Stat keys are shown title-cased with a rank; Alice is #1 on each because Bob has
            // only kills.
            server.await("[Alice]  Best height: 12 (#1)");
            server.await("[Alice]  Coins: 40 (#1)");
            server.await("[Alice]  Kills: 5 (#1)");
            server.run("Alice: /stats Bob");
            // Bob's 2 kills rank second behind Alice's 5.
            server.await("[Alice]  Kills: 2 (#2)");
            server.clear();
            server.run("Alice: /stats Alice bedwars");
            server.await("Page 1/2");
            assertEquals(10, server.sent("Alice").stream().filter(line -> line.startsWith(" Stat")).count());
            server.clear();
            server.run("Alice: /stats Alice bedwars 2");
            server.await("Page 2/2");
            // The eleventh stat, statl with value 11, is the only one left for page two.
            assertEquals(List.of(" Statl: 11 (#1)"), server.sent("Alice").stream().filter(line -> line.startsWith(" Stat")).toList());
            // The first placeholder gives Bob's own kills (2) and the second the name at rank one
            // for kills (Alice), hence "2 Alice".
            server.run("papi Bob %torvaren_stat_kills% %torvaren_top_kills_1_name%");
            server.await("2 Alice");
        }
    }

    @Test
    void aPlaceholderStatIsMirroredWhenThePlayerLeaves() throws Exception {
        // stats.yml is written before the server starts so the module loads the placeholder stat
        // with the rest of its settings.
        Files.createDirectories(TestServer.dataFolder(folder));
        // example.money takes its value from the balance placeholder instead of from API writes.
        Files.writeString(TestServer.dataFolder(folder).resolve("stats.yml"),
                "stats:\n  example.money:\n    placeholder: '%torvaren_balance%'\n");
        try (TestServer server = TestServer.start(folder, "", "placeholderapi")) {
            server.run("join Alice", "/economy give Alice 70 coins");
            server.await("Gave 70 Coins to Alice");
            // The value is mirrored when Alice leaves; the wait lets it be stored before the
            // console asks for her example page.
            server.run("quit Alice", "wait 0.3", "/stats Alice example");
            server.await("Money: 70");
        }
    }

    @Test
    void aGamePageLeadsBackOnlyWhenThePlayerHasMoreGamesThanTheList() throws Exception {
        Files.createDirectories(TestServer.dataFolder(folder));
        // With game-list-above at 1, Alice's two games give her game pages a back link while Bob's
        // single game does not.
        Files.writeString(TestServer.dataFolder(folder).resolve("stats.yml"), "command:\n  game-list-above: 1\n");
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "join Bob");
            StatsService stats = TorvarenProvider.get().stats().orElseThrow();
            stats.set(ALICE, "bedwars.wins", 3).get(5, TimeUnit.SECONDS);
            stats.set(ALICE, "skywars.wins", 4).get(5, TimeUnit.SECONDS);
            stats.set(BOB, "bedwars.wins", 2).get(5, TimeUnit.SECONDS);
            server.run("Alice: /stats Alice bedwars");
            server.await("[Alice] [Back to all games]");
            server.clear();
            server.run("Alice: /stats Bob bedwars", "Alice: /stats Alice skywars");
            server.await("[Alice]  Wins: 4 (#1)");
            server.await("[Alice] [Back to all games]");
            // Of the two pages sent after the clear, only Alice's skywars page carries the link,
            // so exactly one such line is counted.
            assertEquals(1, server.sent("Alice").stream().filter(line -> line.equals("[Back to all games]")).count());
            // Bob's bedwars page still shows his 2 wins, ranked second behind Alice's 3.
            assertTrue(server.sent("Alice").contains(" Wins: 2 (#2)"));
        }
    }

    @Test
    void anotherPlayersStatsNeedOthersAndAnUnknownPlayerIsAnswered() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // With torvaren.command.stats.others set to false, asking for Bob's stats is refused.
            server.run("join Alice", "join Bob", "perm Alice torvaren.command.stats.others false", "Alice: /stats Bob");
            server.await("[Alice] TORVAREN | You do not have permission");
            // An unknown name makes the server send a player-query, and the test answers it in the
            // proxy's place.
            server.run("perm Alice torvaren.command.stats.others true", "Alice: /stats Nobody");
            String line = server.await("\"type\":\"player-query\"");
            // The JSON object starts at the first brace of the printed line.
            JsonObject query = com.google.gson.JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "player-answer");
            answer.addProperty("uuid", ALICE.toString());
            // The answer carries the query's id so it matches the waiting request; the empty
            // players array means nobody was found.
            answer.addProperty("id", query.get("id").getAsInt());
            answer.add("players", new com.google.gson.JsonArray());
            // The answer is delivered to the server through Alice on the moderation channel, which
            // produces the not-found reply.
            server.run("message Alice torvaren:moderation " + answer);
            server.await("[Alice] TORVAREN | Player Nobody was not found.");
        }
    }
}
