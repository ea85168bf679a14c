/*
 * Adapts AuditLog to the AuditService API: writes go through store() so the caller receives the
 * save outcome, and reads convert AuditLog entries into AuditEntry values.
 */
package net.torvaren.shared.admin;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.admin.AuditEntry;
import net.torvaren.api.admin.AuditService;

/**
 * {@link AuditService} auf Basis eines lokalen {@link AuditLog}; ein leeres
 * oder fehlendes Ziel liefert die neuesten Einträge aller Ziele.
 */
public final class LocalAuditService implements AuditService {

    private final AuditLog log;

    public LocalAuditService(final AuditLog log) {
        this.log = log;
    }

    @Override
    public CompletableFuture<Void> record(final String actor, final String action, final String target,
                                          final String details) {
        // AuditEntry.check runs on the caller's thread before any write is scheduled.
        AuditEntry.check(actor, action, target, details);
        return log.store(actor, action, target, details);
    }

    @Override
    public CompletableFuture<List<AuditEntry>> latest(final String target, final int limit) {
        // A null or blank target becomes null, which AuditLog.latest treats as all targets; the
        // limit passes through AuditEntry.limit first.
        return log.latest(target == null || target.isBlank() ? null : target, AuditEntry.limit(limit))
            .thenApply(entries -> entries.stream().map(LocalAuditService::toApi).toList());
    }

    static AuditEntry toApi(final AuditLog.Entry entry) {
        // Copies field by field; both types take id, time, actor, action, target and details in
        // the same order.
        return new AuditEntry(entry.id(), entry.at(), entry.actor(), entry.action(), entry.target(),
            entry.details());
    }
}
