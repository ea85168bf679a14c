/*
 * Tests YamlLocaleService on language files in a temporary data folder: a key missing in the
 * player's language comes from the default language, then the key itself, and a locale with an
 * unknown country or language falls back to its language or the default, also when the default
 * is written with an underscore.
 */
package net.torvaren.shared.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlLocaleServiceTest {

    @TempDir
    Path dir;

    @Test
    void missingKeysFallBackToTheDefaultLanguageThenTheKey() throws Exception {
        Files.writeString(dir.resolve("messages_en.yml"), "test:\n  greet: Hello\n  only-en: '&aEnglish only'\n");
        Files.writeString(dir.resolve("messages_fr.yml"), "test:\n  greet: Bonjour\n");
        YamlLocaleService locale = new YamlLocaleService(dir, "en");
        assertEquals(List.of("Bonjour", "Bonjour", "&aEnglish only", "test.missing", "Hello"),
                List.of(locale.raw("test.greet", Locale.FRENCH), locale.raw("test.greet", Locale.CANADA_FRENCH),
                        locale.raw("test.only-en", Locale.FRENCH), locale.raw("test.missing", Locale.FRENCH),
                        locale.raw("test.greet", Locale.JAPANESE)));
        assertEquals("English only", PlainTextComponentSerializer.plainText()
                .serialize(locale.render("test.only-en", Locale.FRENCH)));
    }

    @Test
    void aDefaultLanguageWrittenWithAnUnderscoreFindsItsFile() throws Exception {
        Files.writeString(dir.resolve("messages_de_DE.yml"), "test:\n  greet: Hallo\n");
        assertEquals("Hallo", new YamlLocaleService(dir, "de_DE").raw("test.greet", Locale.FRENCH));
    }
}
