/*
 * Keeps punishments as JSON documents in the punishments collection, one per record keyed by its
 * id, and finds a player's records by their target field. Issuing a lasting sanction replaces the
 * one of its type still in force; revoking stores the lifted copy. Both publish their event on the
 * bus, and every operation runs on the executor with times from the injected clock.
 */
package net.torvaren.shared.moderation;

import com.google.gson.Gson;

import java.time.Clock;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import net.torvaren.api.event.EventBus;
import net.torvaren.api.moderation.Punishment;
import net.torvaren.api.moderation.PunishmentIssuedEvent;
import net.torvaren.api.moderation.PunishmentRevokedEvent;
import net.torvaren.api.moderation.PunishmentService;
import net.torvaren.api.moderation.PunishmentType;
import net.torvaren.shared.storage.DocumentStore;

/** Punishments over the document store. */
public final class DocumentPunishmentService implements PunishmentService {

    static final String COLLECTION = "punishments";

    private final DocumentStore documents;
    private final ExecutorService executor;
    private final EventBus events;
    private final Clock clock;
    private final Gson gson = new Gson();

    public DocumentPunishmentService(DocumentStore documents, ExecutorService executor, EventBus events, Clock clock) {
        this.documents = documents;
        this.executor = executor;
        this.events = events;
        this.clock = clock;
    }

    @Override
    public CompletableFuture<Punishment> punish(UUID target, String targetName, PunishmentType type, String reason,
                                                String actor, Duration duration) {
        return CompletableFuture.supplyAsync(() -> {
            long now = clock.millis();
            // No duration, or a sanction that does not last, is stored as permanent (0).
            long expires = duration == null || !duration.isPositive() || !type.lasting()
                    ? 0L : now + duration.toMillis();
            Punishment issued = new Punishment(UUID.randomUUID().toString(), target, targetName, type, reason,
                    actor, now, expires, true, "", 0L);
            current(target, type, now).ifPresent(old -> store(old.replace(actor, now, issued.id())));
            store(issued);
            events.publish(new PunishmentIssuedEvent(issued));
            return issued;
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<Punishment>> active(UUID target, PunishmentType type) {
        return CompletableFuture.supplyAsync(() -> current(target, type, clock.millis()), executor);
    }

    /** Newest first. */
    @Override
    public CompletableFuture<List<Punishment>> history(UUID target) {
        return CompletableFuture.supplyAsync(() -> records(target).stream()
                .sorted(Comparator.comparingLong(Punishment::createdAt).reversed())
                .toList(), executor);
    }

    @Override
    public CompletableFuture<Optional<Punishment>> revoke(UUID target, PunishmentType type, String actor) {
        return CompletableFuture.supplyAsync(() -> {
            long now = clock.millis();
            Optional<Punishment> revoked = current(target, type, now).map(found -> found.revoke(actor, now));
            revoked.ifPresent(lifted -> {
                store(lifted);
                events.publish(new PunishmentRevokedEvent(lifted));
            });
            return revoked;
        }, executor);
    }

    /** The newest record of the type still in force at now. */
    private Optional<Punishment> current(UUID target, PunishmentType type, long now) {
        return records(target).stream()
                .filter(punishment -> punishment.type() == type && punishment.inForce(now))
                .max(Comparator.comparingLong(Punishment::createdAt));
    }

    private List<Punishment> records(UUID target) {
        return documents.findBy(COLLECTION, "target", target.toString()).stream()
                .map(json -> gson.fromJson(json, Punishment.class))
                .toList();
    }

    private void store(Punishment punishment) {
        documents.save(COLLECTION, punishment.id(), gson.toJson(punishment));
    }
}
