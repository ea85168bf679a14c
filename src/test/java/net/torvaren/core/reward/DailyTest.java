/* J35: /daily claims with streak and rewards, refused twice a day, raised the next day, broken after a missed day; the join reminder. */
package net.torvaren.core.reward;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test stops and restarts the server around a change to the stored claim, so the next start
 * reads the rewound data.
 */
class DailyTest {

    @TempDir
    Path folder;

    /**
     * The plugin reads the system clock, so the test moves the player's last claim back by whole days
     * in the stored document (LOCAL storage) while the server is stopped; {@code streak} &gt; 0 also sets the streak.
     */
    private void rewind(int days, int streak) throws Exception {
        // The document maps each UUID string to a JSON string, so the entry is parsed twice and
        // written back as a string.
        Path file = TestServer.dataFolder(folder).resolve("documents/daily-rewards.json");
        JsonObject all = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        String key = StandInServer.offlineUuid("Alice").toString();
        JsonObject stored = JsonParser.parseString(all.get(key).getAsString()).getAsJsonObject();
        // lastDay counts whole days; subtracting 1 makes the last claim look like yesterday, and
        // subtracting 2 leaves a missed day.
        stored.addProperty("lastDay", stored.get("lastDay").getAsLong() - days);
        // A streak of 0 keeps the stored streak.
        if (streak > 0) stored.addProperty("streak", streak);
        all.addProperty(key, stored.toString());
        Files.writeString(file, all.toString());
    }

    @Test
    void dailyClaimsRaiseTheStreakDayByDay() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "Alice: /daily");
            server.await("[Alice] TORVAREN | Daily reward claimed: streak 1, day 1 of 7.");
            // The reward lines begin with a space after the player tag, hence the two spaces.
            server.await("[Alice]  + 50 Coins");
            server.await("[Alice]  + 25 XP");
            // A second claim on the same day is refused.
            server.run("Alice: /daily");
            server.await("[Alice] TORVAREN | You already claimed today's reward.");
        }
        // One day back: the next claim continues the streak at 2, day 2 of 7.
        rewind(1, 0);
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "Alice: /daily");
            server.await("[Alice] TORVAREN | Daily reward claimed: streak 2, day 2 of 7.");
            server.run("Alice: /balance");
            // The balance reflects the coins granted by both claims.
            server.await("your balance is 125 Coins");
        }
    }

    @Test
    void aMissedDayBreaksTheStreak() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "Alice: /daily");
            server.await("Daily reward claimed: streak 1");
        }
        // Two days back with the streak set to 4: the claim restarts at streak 1 and reports the
        // broken streak of 4.
        rewind(2, 4);
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "Alice: /daily");
            server.await("Daily reward claimed: streak 1, day 1 of 7.");
            assertTrue(server.printed("[Alice] Your streak of 4 days was broken."));
        }
    }

    @Test
    void theReminderComesOnJoiningTheNetworkNotOnASwitch() throws Exception {
        Files.createDirectories(TestServer.dataFolder(folder));
        // A one-second reminder delay lets the reminder arrive within the test.
        Files.writeString(TestServer.dataFolder(folder).resolve("daily-rewards.yml"), "reminder:\n  delay-seconds: 1\n");
        try (TestServer server = TestServer.start(folder)) {
            // The arrival message marks Bob's join as a switch from lobby, while Alice joins
            // without one.
            server.run("join Bob", "message Bob torvaren:moderation {\"type\":\"arrival\",\"uuid\":\""
                    + StandInServer.offlineUuid("Bob") + "\",\"from\":\"lobby\"}", "join Alice");
            server.await("[Alice] TORVAREN | Your daily reward is ready, claim it for a streak of 1!");
            // The wait outlasts the one-second delay, so a reminder for Bob would have been
            // printed by now.
            server.run("wait 0.5");
            assertFalse(server.printed("[Bob] TORVAREN | Your daily reward"));
        }
    }
}
