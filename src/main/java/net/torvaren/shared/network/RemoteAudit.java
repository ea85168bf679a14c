/*
 * Chooses one path per call from the sharedStorage flag, which is fixed at construction. With
 * shared storage, record and latest go straight to the local service. Otherwise they are sent as
 * AUDIT_RECORD or AUDIT_LATEST calls, and ProxyLink.orNoRoute runs the supplied local call instead
 * when there is no route.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.admin.AuditEntry;
import net.torvaren.api.admin.AuditService;

/**
 * Audit storage that uses the local service when storage is shared and
 * otherwise relays record and query calls over the proxy link, falling back
 * to the local service when the link has no route.
 */
public final class RemoteAudit implements AuditService {

    private final AuditService local;
    private final ProxyLink link;
    private final boolean sharedStorage;

    public RemoteAudit(AuditService local, ProxyLink link, boolean sharedStorage) {
        this.local = local;
        this.link = link;
        this.sharedStorage = sharedStorage;
    }

    @Override
    public CompletableFuture<Void> record(String actor, String action, String target, String details) {
        // Validation runs before the branch, so bad input fails the same way whether storage is
        // shared or relayed.
        AuditEntry.check(actor, action, target, details);
        if (sharedStorage) {
            return local.record(actor, action, target, details);
        }
        JsonObject body = new JsonObject();
        body.addProperty("actor", actor);
        body.addProperty("action", action);
        // Nulls are sent as empty strings, but the no-route fallback still receives the original
        // null values.
        body.addProperty("target", target == null ? "" : target);
        body.addProperty("details", details == null ? "" : details);
        return ProxyLink.orNoRoute(link.call(NetworkCalls.Action.AUDIT_RECORD, body).thenApply(answer -> (Void) null),
                () -> local.record(actor, action, target, details));
    }

    @Override
    public CompletableFuture<List<AuditEntry>> latest(String target, int limit) {
        if (sharedStorage) {
            return local.latest(target, limit);
        }
        JsonObject body = new JsonObject();
        body.addProperty("target", target == null ? "" : target);
        // Only the relayed body carries the limit normalised by AuditEntry.limit; both local paths
        // receive the raw value.
        body.addProperty("limit", AuditEntry.limit(limit));
        return ProxyLink.orNoRoute(link.call(NetworkCalls.Action.AUDIT_LATEST, body).thenApply(answer -> ApiJson.list(
                        answer.get("entries"), AuditEntry.class)),
                () -> local.latest(target, limit));
    }
}
