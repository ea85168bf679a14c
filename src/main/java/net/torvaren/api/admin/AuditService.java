/*
 * Declares the audit trail as an asynchronous contract. Writers call record; the three-argument
 * form passes empty details. Readers call latest; the one-argument form passes a null actor to
 * mean every actor. Both convenience forms reduce to the two abstract methods, so an
 * implementation needs only those.
 */
package net.torvaren.api.admin;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The network audit trail: a record of who did what, reached via
 * {@link net.torvaren.api.Torvaren#audit()}.
 */
public interface AuditService {

    /**
     * Records one action.
     *
     * @param actor   who did it (a player name, or e.g. {@code "console"})
     * @param action  a stable dotted identifier such as {@code punishment.issued}
     * @param target  what was acted upon; may be empty
     * @param details free-form context; may be empty
     */
    CompletableFuture<Void> record(String actor, String action, String target, String details);

    /** Records an action without extra details. */
    default CompletableFuture<Void> record(String actor, String action, String target) {
        return record(actor, action, target, "");
    }

    /**
     * The newest entries, newest first.
     *
     * @param actor optional actor filter; {@code null} matches everyone
     * @param limit maximum number of entries
     */
    CompletableFuture<List<AuditEntry>> latest(String actor, int limit);

    /** The newest entries of all actors, newest first. */
    default CompletableFuture<List<AuditEntry>> latest(int limit) {
        return latest(null, limit);
    }
}
