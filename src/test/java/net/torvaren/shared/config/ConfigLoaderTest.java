/*
 * Tests ConfigLoader on a config.yml in a temporary folder: a first load writes every default and
 * a second load reads them back, values a user wrote survive while missing keys are filled, a
 * missing primary currency is the first listed one, and an invalid value fails naming the file.
 */
package net.torvaren.shared.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.torvaren.api.economy.Currency;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {

    @TempDir
    Path dir;

    @Test
    void firstLoadWritesDefaultsThatTheNextLoadReads() throws Exception {
        Path file = dir.resolve("config.yml");
        // Each name passed in the list is written as a system switched on, as the "chat: true"
        // line shows.
        CoreConfig first = ConfigLoader.load(file, List.of("chat"));
        String written = Files.readString(file);
        assertTrue(written.contains("server-id: unknown") && written.contains("mode: LOCAL")
                && written.contains("chat: true"), written);
        // A second load gives an equal config and leaves the file unchanged.
        assertEquals(first, ConfigLoader.load(file, List.of("chat")));
        assertEquals(written, Files.readString(file));
        // The defaults are local storage, Redis off on port 6379 and coins as the primary
        // currency.
        assertEquals(List.of(CoreConfig.StorageMode.LOCAL, false, 6379, Currency.COINS),
                List.of(first.storageMode(), first.redisEnabled(), first.redisPort(), first.primaryCurrency()));
    }

    @Test
    void userValuesStayAndMissingKeysAreFilled() throws Exception {
        Path file = dir.resolve("config.yml");
        // "mariadb" is accepted as the MYSQL mode and stays in the file as the user wrote it.
        Files.writeString(file, "server-id: lobby-1\nstorage:\n  mode: mariadb\nsystems:\n  economy: false\n");
        CoreConfig config = ConfigLoader.load(file, List.of());
        assertEquals("lobby-1", config.serverId());
        assertEquals(CoreConfig.StorageMode.MYSQL, config.storageMode());
        assertFalse(config.systemEnabled("economy"));
        String written = Files.readString(file);
        // Missing keys such as the storage host are added while the user's values are kept.
        assertTrue(written.contains("mode: mariadb") && written.contains("economy: false")
                && written.contains("host: localhost"), written);
    }

    @Test
    void aMissingPrimaryIsTheFirstListedCurrency() throws Exception {
        Path file = dir.resolve("config.yml");
        // Only gems is listed and no primary is set, so gems becomes the primary and is written
        // back.
        Files.writeString(file, "economy:\n  currencies: [gems]\n");
        assertEquals(Currency.GEMS, ConfigLoader.load(file, List.of()).primaryCurrency());
        assertTrue(Files.readString(file).contains("primary: gems"));
    }

    @Test
    void invalidValueFailsNamingTheFile() throws Exception {
        Path file = dir.resolve("config.yml");
        // The primary is set to gems, which is not among the listed currencies, so the load must
        // fail.
        Files.writeString(file, "economy:\n  currencies: [coins]\n  primary: gems\n");
        IllegalStateException failure =
                assertThrows(IllegalStateException.class, () -> ConfigLoader.load(file, List.of()));
        // The message starts with the file name, then the key path and the rejected value.
        assertTrue(failure.getMessage().startsWith("Invalid config.yml: economy.primary 'gems'"), failure.getMessage());
    }
}
