/*
 * J41: another plugin (this test) reaches the facade through TorvarenProvider and the Bukkit
 * services, uses economy, profiles, a data storage namespace, the event bus, locale, levels and
 * stats, gets the chat, sidebar, tablist and menu services from CoreApi, and finds all of it gone
 * after disable.
 */
package net.torvaren.core.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.Torvaren;
import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.level.XpGainedEvent;
import net.torvaren.api.stats.StatPeriod;
import net.torvaren.api.storage.DataCollection;
import net.torvaren.core.CoreApi;
import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Takes the Torvaren facade while the server runs and calls each service with join(), so every
 * assertion sees finished work. The host reference is kept outside the try block so that, once
 * close has stopped the plugin, the test can check that the provider, CoreApi and the services
 * registration are all gone.
 */
class PublicApiTest {

    private static final UUID ALICE = StandInServer.offlineUuid("Alice");

    @TempDir
    Path folder;

    @Test
    void anotherPluginUsesTheFacadeUntilDisable() throws Exception {
        // Declared before the try so it is still reachable after the server stops.
        StandInServer host;
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            host = server.host.server();
            server.run("join Alice");
            Torvaren torvaren = TorvarenProvider.get();
            // The provider and the services manager must hand out the very same instance.
            assertSame(torvaren, host.getServicesManager().load(Torvaren.class));

            Currency coins = torvaren.economy().primaryCurrency();
            // Alice has just joined in an empty folder, so a deposit of 40 leaves exactly 40.
            assertTrue(torvaren.economy().deposit(ALICE, coins, 40).join().success());
            assertEquals(40L, torvaren.economy().balance(ALICE, coins).join());
            // Found in the cache because Alice is online.
            assertEquals("Alice", torvaren.profiles().getCached(ALICE).orElseThrow().getName());
            assertEquals(Optional.of(ALICE), torvaren.profiles().lookup("Alice").join());

            DataCollection orders = torvaren.storage().namespace("shop").collection("orders");
            orders.save("1", "{\"buyer\":\"alice\"}").join();
            orders.save("2", "{\"buyer\":\"bob\"}").join();
            // findBy matches the value of the buyer field, so only order 1 comes back.
            assertEquals(List.of("{\"buyer\":\"alice\"}"), orders.findBy("buyer", "alice").join());
            // true because key 1 existed; afterwards find returns empty for it while order 2 is
            // untouched.
            assertTrue(orders.delete("1").join());
            assertEquals(Optional.empty(), orders.find("1").join());
            assertEquals(Optional.of("{\"buyer\":\"bob\"}"), orders.find("2").join());

            List<XpGainedEvent> gained = new CopyOnWriteArrayList<>();
            // Subscribed before addXp so the event is caught; the copy-on-write list allows the
            // handler to add from any thread.
            torvaren.events().subscribe(XpGainedEvent.class, gained::add);
            torvaren.levels().orElseThrow().addXp(ALICE, 25, "quest").join();
            // Exactly one event, carrying the 25 xp that were added.
            assertEquals(List.of(25L), gained.stream().map(XpGainedEvent::xpAdded).toList());

            // Incrementing by 2 from nothing gives an all-time value of 2.
            torvaren.stats().orElseThrow().increment(ALICE, "wins", 2).join();
            assertEquals(2L, torvaren.stats().orElseThrow().value(ALICE, "wins", StatPeriod.ALL_TIME).join());
            // Rendered in English and compared as plain text, so the formatting of the message
            // does not matter.
            assertTrue(PlainTextComponentSerializer.plainText().serialize(torvaren.locale()
                    .render("admin.migrate-same", Locale.ENGLISH)).endsWith("Source and target are the same storage."));

            CoreApi core = CoreApi.get();
            // With the base config, all three optional services are present.
            assertTrue(core.chat().isPresent() && core.sidebar().isPresent() && core.tablist().isPresent());
            assertNotNull(core.menus());
        }
        // Checked after close, so disable must have cleared both static accessors and the
        // registration.
        assertFalse(TorvarenProvider.isAvailable());
        assertFalse(CoreApi.isAvailable());
        assertNull(host.getServicesManager().load(Torvaren.class));
    }
}
