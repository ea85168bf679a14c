/* J8 and J10: the chat line each viewer gets (rank prefix, name, message; MiniMessage only with torvaren.chat.format) and mutes sent by the proxy. */
package net.torvaren.core.chat;

import java.nio.file.Path;
import java.util.List;

import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The first test has an op and a plain player (with a German locale) send the same tagged text,
 * then compares the lines each viewer and the console receive. The second delivers moderation
 * messages on the plugin channel through the mute helper and checks that chat is blocked while the
 * mute runs and delivered again after an unmute, an unlimited mute, or an expired one.
 */
class ChatTest {

    @TempDir
    Path folder;

    @Test
    void everyViewerGetsTheChatLineAndOnlyTheFormatPermissionKeepsTags() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Alice is op: torvaren.rank.admin gives the admin prefix, torvaren.chat.format the tags
            server.run("op Alice", "join Alice", "join Bob de_DE", "Alice: hi<newline>there", "Bob: hi<newline>there");
            // Bob's own echo of his line; the short wait below lets the remaining deliveries
            // arrive.
            server.await("[Bob] Bob: hithere");
            server.run("wait 0.2");
            // Alice's tag turned into a line break and was sent as two lines, while Bob's tag was
            // dropped, leaving "hithere".
            List<String> expected = List.of("Admin Alice: hi", "there", "Bob: hithere");
            // Keeps only the chat lines from what Bob received, in order.
            assertEquals(expected, server.sent("Bob").stream().filter(line -> line.contains("hi") || line.equals("there")).toList());
            assertTrue(server.sent("Alice").containsAll(expected));
            // the console gets the line as one message
            assertTrue(server.output().containsAll(List.of("Admin Alice: hi\nthere", "Bob: hithere")));
        }
    }

    /**
     * Builds a console line that delivers a JSON mute for the player on the moderation channel;
     * until is in epoch milliseconds.
     */
    private static String mute(String player, long until, String id) {
        return "message " + player + " torvaren:moderation {\"type\":\"mute\",\"uuid\":\"" + StandInServer.offlineUuid(player)
                + "\",\"until\":" + until + ",\"reason\":\"spam\",\"id\":\"" + id + "\",\"appeal\":\"https://appeal\"}";
    }

    @Test
    void proxyMutesCancelChatUntilUnmuteOrExpiry() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // The mute runs for one hour from now.
            server.run("join Alice", "join Bob", mute("Bob", System.currentTimeMillis() + 3_600_000, "M1"), "Bob: hello");
            // Some seconds pass before Bob chats, so the remaining time reads 59m 5x s; the regex
            // escapes the dots and brackets.
            assertTrue(server.sent("Bob").stream().anyMatch(line ->
                    line.matches(".*You are muted for 59m 5\\ds: spam \\(id M1\\)\\. Appeal: https://appeal")));
            // The muted message reached no one.
            assertFalse(server.printed("Bob: hello"));

            server.run("message Bob torvaren:moderation {\"type\":\"unmute\",\"uuid\":\"" + StandInServer.offlineUuid("Bob") + "\"}",
                    "Bob: hello again");
            server.await("[Alice] Bob: hello again");

            // until 0 shows as ∞, a mute with no end.
            server.run(mute("Bob", 0, "M2"), "Bob: one");
            assertTrue(server.sent("Bob").stream().anyMatch(line -> line.contains("You are muted for ∞: spam (id M2)")));
            // A mute that ended a second ago does not block, so Bob's line is delivered.
            server.run(mute("Bob", System.currentTimeMillis() - 1000, "M3"), "Bob: two");
            server.await("[Bob] Bob: two");
        }
    }
}
