/*
 * Tests the chat filter as PaperChatFilter builds it: a ChatFilterEngine over ChatFilterSettings
 * loaded from a chat-filter.yml in a temporary folder, with a fixed clock.
 */
package net.torvaren.shared.chatfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.UUID;

import net.torvaren.api.moderation.ChatFilterAction;
import net.torvaren.api.moderation.ChatFilterResult;
import net.torvaren.api.moderation.ChatMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatFilterEngineTest {

    @TempDir
    Path dir;

    /**
     * Writes the YAML as chat-filter.yml and builds the engine on a fixed clock, so every message
     * arrives at the same instant and the flood rule does not depend on real time.
     */
    private ChatFilterEngine engine(String yaml) throws IOException {
        Path file = dir.resolve("chat-filter.yml");
        Files.writeString(file, yaml);
        return new ChatFilterEngine(ChatFilterSettings.load(file, false),
                Clock.fixed(Instant.parse("2025-01-01T00:00:00Z"), ZoneOffset.UTC));
    }

    /**
     * Only the rule whose name equals bypassed is skipped, so each call can leave one rule out.
     */
    private static ChatFilterResult say(ChatFilterEngine engine, UUID player, String text, String bypassed) {
        return engine.filter(ChatMessage.of(player, "Alex", text), bypassed::equals);
    }

    @Test
    void eachBuiltInRuleCatchesItsCaseAndCleanChatPasses() throws IOException {
        ChatFilterEngine engine = engine("words:\n  list: [idiot]\n");
        UUID player = UUID.randomUUID();

        // Bypassing flood lets one player send many messages in a row without the flood rule
        // blocking them.
        ChatFilterResult clean = say(engine, player, "see you all at spawn", "flood");
        assertTrue(clean.clean());
        assertEquals("see you all at spawn", clean.text());
        // A message that differs only in case and punctuation still counts as a repeat.
        assertEquals("repeat", say(engine, player, "See you all at spawn!!", "flood").blocking().orElseThrow().rule());
        // Digits in place of letters still match the listed word, which is masked with three
        // asterisks.
        assertEquals("you *** there", say(engine, player, "you 1d10t there", "flood").text());
        assertEquals(ChatFilterAction.BLOCK, say(engine, player, "join example.com now", "flood").blocking().orElseThrow().action());
        // A bare IP address is caught by the links rule.
        assertEquals("links", say(engine, player, "ip 12.34.56.78 here", "flood").blocking().orElseThrow().rule());
        // An all-caps message is not blocked; it is lowercased after its first letter.
        assertEquals("Why does nobody answer me", say(engine, player, "WHY DOES NOBODY ANSWER ME", "flood").text());

        // A new player has no history, and bypassing repeat isolates the flood rule: five messages
        // pass and the sixth is blocked.
        UUID flooder = UUID.randomUUID();
        for (int i = 0; i < 5; i++) {
            assertFalse(say(engine, flooder, "m" + i, "repeat").blocked());
        }
        assertEquals("flood", say(engine, flooder, "m5", "repeat").blocking().orElseThrow().rule());
    }

    @Test
    void replacePolicyRewritesOnlyTheMatchedSpan() throws IOException {
        // Setting the links action to replace with '#' rewrites a match instead of blocking it.
        ChatFilterEngine engine = engine("replacement: '#'\nlinks:\n  action: replace\n");
        ChatFilterResult result = engine.check("Visit Shop dot com, or 10.0.0.1 today");
        // Both the spelled-out domain and the IP are replaced, while the words around them stay.
        assertEquals("Visit #, or # today", result.text());
        assertFalse(result.blocked());
    }

    @Test
    void disabledRuleDoesNothing() throws IOException {
        ChatFilterEngine engine = engine("caps:\n  enabled: false\n");
        assertTrue(engine.check("WHY DOES NOBODY ANSWER ME").clean());
        // A disabled rule is left out of rules() entirely.
        assertFalse(engine.rules().contains("caps"));
    }

    @Test
    void defaultsAreWrittenWhenAbsentAndEditsKept() throws IOException {
        Path file = dir.resolve("chat-filter.yml");
        // Loading a file that does not exist writes the defaults to it.
        ChatFilterSettings defaults = ChatFilterSettings.load(file, false);
        String written = Files.readString(file);
        assertTrue(written.startsWith("# Chat filter"), written);
        assertTrue(written.contains("percent: 70"));
        // The default settings enable exactly the BUILT_IN rules.
        assertEquals(ChatFilterSettings.BUILT_IN, new ChatFilterEngine(defaults, Clock.systemUTC()).rules());

        // The flood window is written in seconds and read in milliseconds, so "2s" becomes 2000.
        Files.writeString(file, written.replace("percent: 70", "percent: 90").replace("window: 5s", "window: 2s"));
        ChatFilterSettings edited = ChatFilterSettings.load(file, false);
        assertEquals(90, edited.caps().percent());
        assertEquals(2_000L, edited.flood().windowMillis());
        assertTrue(edited.problems().isEmpty());
        // The file keeps the edited value instead of being overwritten with the defaults.
        assertTrue(Files.readString(file).contains("percent: 90"));
    }
}
