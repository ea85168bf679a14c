/*
 * Keeps player reports as Gson-serialised JSON documents in a store collection keyed by report id,
 * with a second collection counting unread feedback per reporter. Every public method hands its
 * work to the given executor and returns a future. Filing, claiming, releasing and closing each
 * read a report, build a changed copy through the report's own methods and write it back through
 * store. All of them run inside one shared lock, so those read-then-write sequences on this
 * instance don't interleave. Time comes from the injected clock, so hold expiry and merge windows
 * follow whatever clock the caller supplies.
 */
package net.torvaren.shared.admin;

import com.google.gson.Gson;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;

import net.torvaren.shared.storage.DocumentStore;

/**
 * Reports a player files against another, kept in a document collection.
 */
public final class ReportService {

    /**
     * Collection holding one JSON document per report, keyed by the report's id.
     */
    static final String COLLECTION = "reports";
    /**
     * Collection of per-reporter feedback counters, keyed by the reporter's UUID string.
     */
    static final String FEEDBACK = "report-feedback";

    private final DocumentStore documents;
    private final Executor executor;
    private final Clock clock;
    private final Gson gson = new Gson();
    /**
     * Guards every read-modify-write of report documents and feedback rows in this class.
     */
    private final Object lock = new Object();

    /** What came of a filing: it opened a ticket, joined one already open, or repeated the reporter's own. */
    public enum Outcome { NEW, MERGED, DUPLICATE }

    /**
     * A complaint before it becomes a ticket. The shown name is what staff read;
     * it falls back to the target name when missing or blank.
     */
    public record Draft(UUID reporter,
                        String reporterName,
                        UUID target,
                        String targetName,
                        String reason,
                        String server,
                        List<String> chat,
                        String context,
                        String shownName) {

        public Draft {
            // A null chat becomes an empty list and a non-null one an unmodifiable copy, so later
            // code never meets null or a list the caller can still change.
            chat = chat == null ? List.of() : List.copyOf(chat);
            context = context == null ? "" : context;
            shownName = shownName == null || shownName.isBlank() ? targetName : shownName;
        }

        public Draft(UUID reporter, String reporterName, UUID target, String targetName,
                     String reason, String server, List<String> chat, String context) {
            // Passing targetName as the shown name lets the canonical constructor settle on the
            // target name.
            this(reporter, reporterName, target, targetName, reason, server, chat, context, targetName);
        }
    }

    /** A filing as it landed: the ticket, and whether it was new, merged or a duplicate. */
    public record Submission(Report report, Outcome outcome) {}

    /**
     * The verdict on a claim. The first two cases claim the ticket; the last leaves
     * somebody else's hold in place and changes nothing.
     */
    public enum ClaimOutcome {
        /** Nobody held it (or the hold expired), or the claim was forced: the ticket is now the caller's. */
        CLAIMED,
        /** Who asked already held it; the claim, and the timeout, were just refreshed. */
        KEPT,
        /** Another member of staff holds it, and the claim wasn't forced. */
        HELD
    }

    /** The result of a claim attempt, and the holder it displaced. */
    public record Claim(Report report, ClaimOutcome outcome, String previous) {}

    /** A ticket given back, and whoever had been on it. */
    public record Release(Report report, String staff) {}

    public ReportService(DocumentStore documents, Executor executor, Clock clock) {
        this.documents = documents;
        this.executor = executor;
        this.clock = clock;
    }

    /** Open a new ticket against a player. */
    public CompletableFuture<Report> file(UUID reporter,
                                          String reporterName,
                                          UUID target,
                                          String targetName,
                                          String reason,
                                          String server) {
        // Delegates with an empty chat list.
        return file(reporter, reporterName, target, targetName, reason, server, List.of());
    }

    /** As {@link #file(UUID, String, UUID, String, String, String)}, carrying the chat leading up. */
    public CompletableFuture<Report> file(UUID reporter,
                                          String reporterName,
                                          UUID target,
                                          String targetName,
                                          String reason,
                                          String server,
                                          List<String> chat) {
        // Goes through submit with a zero window, so this route always creates a fresh ticket and
        // never merges; the outcome is dropped and only the report is returned.
        return submit(new Draft(reporter, reporterName, target, targetName, reason, server, chat, ""), 0L)
                .thenApply(Submission::report);
    }

    /**
     * Take a complaint in, collapsing it into the newest ticket already open against
     * the target when one was created within {@code mergeWindowMillis}. The whole
     * thing happens under one lock, so two simultaneous reports don't race to
     * create two. A window of zero or less never merges.
     */
    public CompletableFuture<Submission> submit(Draft draft, long mergeWindowMillis) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                long now = clock.millis();
                // Picks the newest open ticket against the target whose age fits the window.
                // Example: window 60000, now 100000, tickets created at 30000 and 70000. The first
                // is 70000 old and drops out; the second is 30000 old and is chosen.
                Optional<Report> open = mergeWindowMillis <= 0L
                        ? Optional.empty() : openAgainstNow(draft.target()).stream()
                        .filter(report -> now - report.createdAt() <= mergeWindowMillis)
                        .max(Comparator.comparingLong(Report::createdAt));
                if (open.isPresent()) {
                    Report report = open.get();
                    // A reporter who already backs the chosen ticket gets it back unchanged, and
                    // nothing is written.
                    if (report.reportedBy(draft.reporter())) {
                        return new Submission(report, Outcome.DUPLICATE);
                    }
                    // Adds this reporter, reason and chat to the existing ticket through support,
                    // then saves the result over the same id.
                    Report joined = report.support(new Report.Supporter(
                            draft.reporter(), draft.reporterName(), draft.reason(), now), draft.chat());
                    store(joined);
                    return new Submission(joined, Outcome.MERGED);
                }

                // The id is drawn from 10000 to 99998, because the upper bound of nextInt is
                // exclusive, and drawn again while a stored report already has it; the creation
                // time is the same now used for merge windows.
                String id;
                do {
                    id = Integer.toString(ThreadLocalRandom.current().nextInt(10_000, 99_999));
                } while (documents.find(COLLECTION, id).isPresent());
                Report report = new Report(
                        id,
                        draft.reporter(), draft.reporterName(), draft.target(), draft.targetName(),
                        draft.reason(), draft.server(), now, true, "", 0L, draft.chat(),
                        List.of(), "", draft.context(), "", draft.shownName(), 0L);
                store(report);
                return new Submission(report, Outcome.NEW);
            }
        }, executor);
    }

    /** Open tickets, most reporters first, then oldest first. */
    public CompletableFuture<List<Report>> open() {
        // Sorts by reporter count descending, then by creation time ascending; reversed applies
        // only to the first key. Example: tickets with 3, 1 and 3 reporters come out as the two
        // 3s, older first, then the 1.
        return CompletableFuture.supplyAsync(() -> openNow().stream()
                .sorted(Comparator.comparingInt(Report::reporters).reversed()
                        .thenComparingLong(Report::createdAt))
                .toList(), executor);
    }

    /** Open tickets against one player, oldest first. */
    public CompletableFuture<List<Report>> openAgainst(UUID target) {
        return CompletableFuture.supplyAsync(() -> openAgainstNow(target), executor);
    }

    public CompletableFuture<Optional<Report>> find(String id) {
        // Returns any stored report whatever its state, open or closed; it is empty only when no
        // document has this id.
        return CompletableFuture.supplyAsync(() -> documents.find(COLLECTION, id).map(json -> gson.fromJson(json, Report.class)), executor);
    }

    /** Tickets ever opened against one player. */
    public CompletableFuture<Long> countAgainst(UUID target) {
        // Counts every stored document for the target, closed tickets included, since no open
        // filter is applied.
        return CompletableFuture.supplyAsync(() -> (long) documents
                .findBy(COLLECTION, "target", target.toString()).size(), executor);
    }

    /**
     * Stake the claim, forced and with no hold timeout, so it never refuses.
     */
    public CompletableFuture<Optional<Report>> claim(String id, String by) {
        // With force set to true, decide can never return HELD, and the Claim is unwrapped to its
        // report; the result is empty only when the ticket is missing or closed.
        return claim(id, by, 0L, true).thenApply(claim -> claim.map(Claim::report));
    }

    /**
     * Stake the claim. An empty optional means the ticket wasn't open; a {@link Claim}
     * says what became of an open one - claimed, refreshed, or left with its holder.
     *
     * <p>{@code timeoutMillis} is how long a hold lives without being refreshed; past
     * it somebody else may take the ticket. {@code force} overrides an
     * <em>alive</em> holder.
     */
    public CompletableFuture<Optional<Claim>> claim(String id, String by, long timeoutMillis, boolean force) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                long now = clock.millis();
                // Missing and closed tickets both yield an empty Optional, so callers can't tell
                // them apart.
                return documents.find(COLLECTION, id).map(json -> gson.fromJson(json, Report.class))
                        .filter(Report::open)
                        .map(report -> {
                            ClaimOutcome outcome = decide(report, by, now, timeoutMillis, force);
                            // The displaced holder is read before any change; it is an empty
                            // string when holder finds nobody live at this time.
                            String previous = report.holder(now, timeoutMillis).orElse("");
                            // A HELD verdict returns the untouched report and writes nothing.
                            if (outcome == ClaimOutcome.HELD) {
                                return new Claim(report, outcome, previous);
                            }
                            // On KEPT the stored claimedBy is reused rather than by, because
                            // decide matches names ignoring case; the stored spelling survives
                            // while the claim time moves to now.
                            String holder = outcome == ClaimOutcome.KEPT ? report.claimedBy() : by;
                            // Both CLAIMED and KEPT pass now to claim, and that new claim time is
                            // what restarts the hold timeout.
                            Report claimed = report.claim(holder, now);
                            store(claimed);
                            return new Claim(claimed, outcome, previous);
                        });
            }
        }, executor);
    }

    /** Give a ticket back, whoever had it. No-ops on one with nobody on it. */
    public CompletableFuture<Optional<Release>> release(String id) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                // Closed or missing tickets come back empty; open ones go through free, which
                // writes only when someone held the ticket.
                return documents.find(COLLECTION, id).map(json -> gson.fromJson(json, Report.class))
                        .filter(Report::open)
                        .map(this::free);
            }
        }, executor);
    }

    /**
     * Free every hold that has been allowed to run out. A no-op for a non-positive
     * timeout.
     */
    public CompletableFuture<List<Release>> releaseIdle(long timeoutMillis) {
        // Returns at once, before scheduling anything, with an already completed empty list.
        if (timeoutMillis <= 0L) {
            return CompletableFuture.completedFuture(List.of());
        }
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                long now = clock.millis();
                // Scans every open ticket under the lock, so a claim can't land between the expiry
                // check and the release.
                return openNow().stream()
                        // Only tickets someone holds can have a hold that ran out.
                        .filter(report -> !report.claimedBy().isEmpty() && report.holder(now, timeoutMillis).isEmpty())
                        .map(this::free)
                        .toList();
            }
        }, executor);
    }

    private Release free(Report report) {
        // An unheld ticket returns an empty staff name and is not written.
        if (report.claimedBy().isEmpty()) {
            return new Release(report, "");
        }
        // Clears the claim by writing an empty holder with time zero.
        Report released = report.claim("", 0L);
        store(released);
        // The staff name comes from the original report, because released no longer carries it.
        return new Release(released, report.claimedBy());
    }

    /**
     * What {@code by} asking for {@code report} comes to. Your own live hold is kept;
     * somebody else's live hold stands unless {@code force}; otherwise the ticket is claimed.
     */
    public static ClaimOutcome decide(Report report, String by, long now, long timeoutMillis, boolean force) {
        // Everything rests on holder: an expired hold counts the same as no hold, so it falls
        // through to CLAIMED even without force.
        Optional<String> holder = report.holder(now, timeoutMillis);
        // Names compare case-insensitively, so Alice asking for a ticket held by alice gets KEPT,
        // not HELD.
        if (holder.isPresent() && holder.get().equalsIgnoreCase(by)) {
            return ClaimOutcome.KEPT;
        }
        if (holder.isPresent() && !force) {
            return ClaimOutcome.HELD;
        }
        return ClaimOutcome.CLAIMED;
    }

    public CompletableFuture<Optional<Report>> close(String id, String by) {
        // Defaults the verdict to valid.
        return close(id, by, "valid");
    }

    /** Close an open ticket with the verdict it closed on. */
    public CompletableFuture<Optional<Report>> close(String id, String by, String verdict) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                return documents.find(COLLECTION, id).map(json -> gson.fromJson(json, Report.class))
                        .filter(Report::open)
                        .map(report -> {
                            // The closing time is read from the clock at the moment of closing; an
                            // already closed ticket is filtered out above, so it is never closed
                            // twice.
                            Report closed = report.close(by, clock.millis(), verdict);
                            store(closed);
                            return closed;
                        });
            }
        }, executor);
    }

    /**
     * Close every open ticket against {@code target}, all on one verdict, returning
     * what was closed.
     */
    public CompletableFuture<List<Report>> closeAllAgainst(UUID target, String by, String verdict) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                List<Report> closed = new ArrayList<>();
                // Closes the target's open tickets oldest first, reading the clock afresh for each
                // one; with none open, the result is an empty list.
                for (Report report : openAgainstNow(target)) {
                    Report done = report.close(by, clock.millis(), verdict);
                    store(done);
                    closed.add(done);
                }
                // Returned as an unmodifiable copy.
                return List.copyOf(closed);
            }
        }, executor);
    }

    /** Tally one unread piece of feedback for each reporter. */
    public CompletableFuture<Void> queueFeedback(List<UUID> reporters) {
        return CompletableFuture.runAsync(() -> {
            synchronized (lock) {
                for (UUID reporter : reporters) {
                    // A reporter with no row owes zero, so the first queued piece writes a count of 1;
                    // a reporter listed twice is incremented twice.
                    int owed = documents.find(FEEDBACK, reporter.toString())
                            .map(json -> gson.fromJson(json, Feedback.class).count()).orElse(0);
                    documents.save(FEEDBACK, reporter.toString(), gson.toJson(new Feedback(owed + 1)));
                }
            }
        }, executor);
    }

    /** Collect (and clear) the waiting feedback for a player. */
    public CompletableFuture<Integer> takeFeedback(UUID reporter) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                Optional<String> row = documents.find(FEEDBACK, reporter.toString());
                // No row means nothing is waiting, and nothing is deleted.
                if (row.isEmpty()) {
                    return 0;
                }
                // Deletes the row, then decodes the count already read, so the next take starts from
                // zero.
                documents.delete(FEEDBACK, reporter.toString());
                return gson.fromJson(row.get(), Feedback.class).count();
            }
        }, executor);
    }

    private List<Report> openAgainstNow(UUID target) {
        // Queries by the target's UUID string, drops closed tickets and sorts by creation time so
        // the oldest comes first.
        return documents.findBy(COLLECTION, "target", target.toString()).stream()
                .map(json -> gson.fromJson(json, Report.class))
                .filter(Report::open)
                .sorted(Comparator.comparingLong(Report::createdAt))
                .toList();
    }

    private List<Report> openNow() {
        // Queries on the stored open field, then also checks each parsed report's own open flag,
        // so only reports that read back as open are returned.
        return documents.findBy(COLLECTION, "open", "true").stream()
                .map(json -> gson.fromJson(json, Report.class))
                .filter(Report::open)
                .toList();
    }

    private void store(Report report) {
        // Overwrites the whole document under the report's id; every report change in this class
        // goes through here.
        documents.save(COLLECTION, report.id(), gson.toJson(report));
    }

    /** The shape Gson writes a feedback row in. */
    private record Feedback(int count) {}
}
