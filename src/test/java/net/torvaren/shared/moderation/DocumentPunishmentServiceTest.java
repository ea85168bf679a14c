/*
 * Issues, finds, replaces and revokes punishments over the local JSON document store and checks
 * the published events.
 */
package net.torvaren.shared.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.moderation.Punishment;
import net.torvaren.api.moderation.PunishmentIssuedEvent;
import net.torvaren.api.moderation.PunishmentRevokedEvent;
import net.torvaren.api.moderation.PunishmentType;
import net.torvaren.shared.event.SimpleEventBus;
import net.torvaren.shared.storage.JsonFileDocumentStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentPunishmentServiceTest {

    @TempDir
    Path data;

    @Test
    void issuedBanIsActiveUntilRevokedAndStaysInHistory() {
        // A single worker runs the service's tasks, and each join below blocks the test until that
        // task's result is ready. The finally block stops the worker.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        SimpleEventBus events = new SimpleEventBus();
        // Both event types land in one list, so the last assertion checks their order as well as
        // their content.
        List<TorvarenEvent> published = new ArrayList<>();
        events.subscribe(PunishmentIssuedEvent.class, published::add);
        events.subscribe(PunishmentRevokedEvent.class, published::add);
        UUID target = UUID.randomUUID();
        // Each reading is a second later, so records never share a creation time.
        Clock clock = new Clock() {
            private long now;
            public ZoneId getZone() { return ZoneOffset.UTC; }
            public Clock withZone(ZoneId zone) { return this; }
            // now starts at 0 and += yields the updated value, so the first reading is epoch
            // second 1, the next 2, and so on.
            public Instant instant() { return Instant.ofEpochSecond(now += 1); }
        };
        try {
            DocumentPunishmentService service =
                    new DocumentPunishmentService(new JsonFileDocumentStore(data), executor, events, clock);
            Punishment first = service.punish(target, "Ann", PunishmentType.BAN, "spam", "Mod", Duration.ofHours(1)).join();
            Punishment second = service.punish(target, "Ann", PunishmentType.BAN, "again", "Mod", null).join();
            // With two bans issued, the active one is the later, second ban.
            assertEquals(second, service.active(target, PunishmentType.BAN).join().orElseThrow());
            assertTrue(service.active(target, PunishmentType.MUTE).join().isEmpty());

            Punishment revoked = service.revoke(target, PunishmentType.BAN, "Admin").join().orElseThrow();
            assertTrue(revoked.lifted());
            assertTrue(service.active(target, PunishmentType.BAN).join().isEmpty());
            // No ban is active any more, so a second revoke finds nothing and returns empty.
            assertTrue(service.revoke(target, PunishmentType.BAN, "Admin").join().isEmpty());

            List<Punishment> history = service.history(target).join();
            // History keeps revoked and replaced records and lists them newest first.
            assertEquals(List.of(second.id(), first.id()), history.stream().map(Punishment::id).toList());
            // The earlier ban was replaced by the later one, not lifted.
            assertEquals(second.id(), history.get(1).replacedBy());
            assertFalse(history.get(1).active());
            // There are exactly three events: one issued event per punish and one revoked event.
            // Neither the replacement of the first ban nor the empty second revoke adds an event
            // of these two types.
            assertEquals(List.of(new PunishmentIssuedEvent(first), new PunishmentIssuedEvent(second),
                    new PunishmentRevokedEvent(revoked)), published);
        } finally {
            executor.shutdown();
        }
    }
}
