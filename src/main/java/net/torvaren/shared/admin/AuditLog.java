/*
 * Writes staff-action entries as JSON documents into one collection and reads them back newest
 * first. Both write paths build the entry on the calling thread using the injected clock, then
 * save it on the executor. record() discards the outcome, while store() returns it as a future.
 * latest() loads all documents or only those whose target field matches, then parses, sorts and
 * truncates them on the executor.
 */
package net.torvaren.shared.admin;

import com.google.gson.Gson;

import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.torvaren.shared.storage.DocumentStore;

/**
 * Audit-Log für Staff-Eingriffe: jeder Eintrag wird als JSON-Dokument in der
 * Collection {@value #COLLECTION} abgelegt.
 *
 * <p>Ein Eintrag beantwortet was wann wer an wem tat, samt Details. Das
 * Schreiben läuft auf dem Executor; {@link #latest(String, int)} liest die
 * neuesten Einträge, optional je Ziel.
 */
public final class AuditLog {

    /** Ein Eintrag: was wann wer an wem tat — mit Details, wenn vorhanden. */
    public record Entry(String id, long at, String actor, String action, String target, String details) {
    }

    static final String COLLECTION = "audit";

    private final DocumentStore documents;
    private final Executor executor;
    private final Clock clock;

    /**
     * One Gson instance both serializes entries and parses them back in latest().
     */
    private final Gson gson = new Gson();

    public AuditLog(final DocumentStore documents, final Executor executor, final Clock clock) {
        this.documents = documents;
        this.executor = executor;
        this.clock = clock;
    }

    /** Hinterlegt einen Eintrag nebenläufig — fire-and-forget. */
    public void record(final String actor, final String action, final String target, final String details) {
        final Entry entry = entry(actor, action, target, details);
        // If save throws, the exception stays on the executor and the caller never learns of it.
        executor.execute(() -> documents.save(COLLECTION, entry.id(), gson.toJson(entry)));
    }

    /** Wie {@link #record}, meldet aber das Speicherergebnis zurück. */
    public CompletableFuture<Void> store(final String actor, final String action, final String target,
                                         final String details) {
        final Entry entry = entry(actor, action, target, details);
        // runAsync completes the future exceptionally when save throws, so callers can react to a
        // failed write.
        return CompletableFuture.runAsync(() -> documents.save(COLLECTION, entry.id(), gson.toJson(entry)),
                executor);
    }

    private Entry entry(final String actor, final String action, final String target, final String details) {
        // The timestamp is taken before submission, so at reflects the call time, not the save
        // time.
        final long now = clock.millis();
        // The id is the millis, a dash and the first 8 characters of a random UUID, e.g.
        // 1234-xxxxxxxx at millis 1234. A null target or details becomes "", so stored entries
        // never hold null there.
        return new Entry(now + "-" + UUID.randomUUID().toString().substring(0, 8), now, actor, action,
                target == null ? "" : target, details == null ? "" : details);
    }

    /** Letzte {@code limit} Einträge (neueste zuerst); {@code target} beschränkt auf ein Ziel. */
    public CompletableFuture<List<Entry>> latest(final String target, final int limit) {
        // A null target reads the whole collection; otherwise findBy matches the JSON field
        // target. Entries at 5, 9 and 7 with limit 2 yield 9 then 7. A negative limit makes
        // Stream.limit throw, which fails the future.
        return CompletableFuture.supplyAsync(() -> (target == null
                        ? documents.findAll(COLLECTION)
                        : documents.findBy(COLLECTION, "target", target))
                .stream()
                .map(json -> gson.fromJson(json, Entry.class))
                .sorted(Comparator.comparingLong(Entry::at).reversed())
                .limit(limit)
                .toList(), executor);
    }
}
