/*
 * Tests that TextFormatter reads legacy colour codes (through LegacyColors) as the MiniMessage tags
 * they stand for, next to tags, known %placeholders% and plain text that stay as written.
 */
package net.torvaren.shared.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.junit.jupiter.api.Test;

class TextFormatterTest {

    private final TextFormatter formatter = TextFormatter.plain();
    private final MiniMessage mini = MiniMessage.miniMessage();

    @Test
    void legacyCodesBecomeTheirTags() {
        assertEquals(mini.deserialize("<green>Hi <bold><red>there<reset> <#ff8800>hex <#00ff7f>spec <italic>x"),
                formatter.format("&aHi &L§cthere&r &#FF8800hex &x&0&0&f&f&7&fspec §ox"));
    }

    @Test
    void tagsPlaceholdersAndLoneAmpersandsStay() {
        assertEquals(mini.deserialize("<gray>Tom & Jerry: <yellow>Alex</yellow> 50% &x&y %other%"),
                formatter.format("<gray>Tom & Jerry: &e%player%</yellow> 50% &x&y %other%",
                        Placeholder.unparsed("player", "Alex")));
    }
}
