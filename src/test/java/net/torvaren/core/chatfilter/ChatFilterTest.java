/*
 * J9: the chat filter on the stand-in server. A blocked message reaches nobody and the sender is
 * told why, a replaced one reaches others rewritten, each violation goes to the proxy as a
 * chat-violation frame; warn lets the message through with a warning; the bypass permissions.
 */
package net.torvaren.core.chatfilter;

import java.nio.file.Files;
import java.nio.file.Path;

import net.torvaren.core.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the chat filter against a server with no extra config, then with a chat-filter.yml written
 * first, then with the module switched off. Each case is a separate test with its own folder.
 */
class ChatFilterTest {

    @TempDir
    Path folder;

    @Test
    void blocksReplacesReportsAndLetsBypassThrough() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // The last script line waits 1.1 before any chat is sent.
            server.run("join Alice", "join Bob", "wait 1.1");
            // Clearing drops everything the joins produced, so Bob's list is empty afterwards only
            // if the blocked message reached nobody.
            server.clear();
            server.run("Alice: visit example.com now");
            // The block notice must be the newest line Alice got, not just somewhere in her
            // history.
            assertEquals("TORVAREN | Your message was blocked: Links are not allowed.", server.sent("Alice").getLast());
            assertTrue(server.sent("Bob").isEmpty());
            assertTrue(server.printed("[to proxy via Alice] torvaren:moderation {\"type\":\"chat-violation\""));
            // A blocked message reports an empty shown text and blocked true, and its entries
            // start with the links rule that blocked it.
            assertTrue(server.printed("\"message\":\"visit example.com now\",\"shown\":\"\",\"blocked\":true,\"entries\":[{\"rule\":\"links\""));

            server.clear();
            // A replaced word is masked with asterisks: "you idiot" reaches Bob as "you ***", and
            // the frame carries that rewritten text with blocked false.
            server.run("Alice: you idiot");
            assertTrue(server.sent("Bob").contains("Alice: you ***"));
            assertTrue(server.sent("Alice").contains("TORVAREN | Your message was changed: It contains a blocked word."));
            assertTrue(server.printed("\"shown\":\"you ***\",\"blocked\":false"));

            server.clear();
            // The clear before this makes the assertFalse mean that the bypassing message alone
            // sent no chat-violation frame.
            server.run("perm Bob torvaren.chatfilter.bypass", "Bob: see example.com");
            assertTrue(server.sent("Alice").contains("Bob: see example.com"));
            assertFalse(server.printed("chat-violation"));
        }
    }

    @Test
    void warnPassesWithAWarningAndARuleBypassSkipsOnlyThatRule() throws Exception {
        // The filter file is written before the server starts so it is there when the server
        // begins. Parent folders are created first because writeString does not make them.
        Path filter = TestServer.dataFolder(folder).resolve("chat-filter.yml");
        Files.createDirectories(filter.getParent());
        Files.writeString(filter, "words:\n  action: warn\n");
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            server.run("join Alice", "join Bob", "wait 1.1");
            server.clear();
            server.run("Alice: you idiot");
            // Under warn the message reaches Bob unchanged; only Alice gets the warning line.
            assertTrue(server.sent("Bob").contains("Alice: you idiot"));
            assertTrue(server.sent("Alice").contains("TORVAREN | Careful with your message: It contains a blocked word."));

            server.clear();
            // Alice holds only the caps bypass, so the all-caps line passes but the link is still
            // caught by the links rule and never reaches Bob.
            server.run("perm Alice torvaren.chatfilter.bypass.caps", "Alice: HELLO EVERYONE THERE", "Alice: look at example.com");
            assertTrue(server.sent("Bob").contains("Alice: HELLO EVERYONE THERE"));
            assertFalse(server.sent("Bob").contains("Alice: look at example.com"));
        }
    }

    @Test
    void moduleOffFiltersNothing() throws Exception {
        // The second argument is config text; with the chat-filter module false, the link reaches
        // Bob and no frame is printed. There is no clear here, so printed covers the whole run.
        try (TestServer server = TestServer.start(folder, "modules:\n  chat-filter: false\n", new String[0])) {
            server.run("join Alice", "join Bob", "Alice: visit example.com now");
            assertTrue(server.sent("Bob").contains("Alice: visit example.com now"));
            assertFalse(server.printed("chat-violation"));
        }
    }
}
