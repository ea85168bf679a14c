/*
 * Splits ReportService between two sources. The reason list and the claim timeout are served from
 * a ModerationCatalog with no network call. Report queries and changes go over a ProxyLink as
 * REPORT_* actions, and their replies are decoded from the "reports", "report" and "submission"
 * keys. Report actions are not supported on this side: listing gives nothing and registering
 * throws.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.moderation.Report;
import net.torvaren.api.moderation.ReportAction;
import net.torvaren.api.moderation.ReportReason;
import net.torvaren.api.moderation.ReportService;
import net.torvaren.api.moderation.ReportSubmission;
import net.torvaren.api.moderation.ReportVerdict;

/**
 * Reports kept on the proxy, reached over the proxy link. Reasons and the claim timeout come from
 * the local moderation catalog.
 */
public final class RemoteReports implements ReportService {

    private final ProxyLink link;

    private final ModerationCatalog catalog;

    public RemoteReports(final ProxyLink link, final ModerationCatalog catalog) {
        this.link = link;
        this.catalog = catalog;
    }

    @Override
    public List<ReportReason> reasons() {
        // These catalog calls never touch the link, so they answer even when the proxy cannot be
        // reached.
        return catalog.reasons();
    }

    @Override
    public void registerReason(final ReportReason reason) {
        catalog.registerReason(Objects.requireNonNull(reason, "reason"));
    }

    @Override
    public void unregisterReason(final String id) {
        catalog.unregisterReason(Objects.requireNonNull(id, "id"));
    }

    /** Report actions run on the proxy; a Velocity plugin registers them there. */
    @Override
    public List<ReportAction> actions() {
        // Always empty here, whatever has been registered on the proxy.
        return List.of();
    }

    @Override
    public void registerAction(final ReportAction action) {
        // Throws on every call, whatever the argument.
        throw new UnsupportedOperationException(
                "report actions run on the proxy, register them from a Velocity plugin");
    }

    @Override
    public void unregisterAction(final String id) {
        throw new UnsupportedOperationException(
                "report actions run on the proxy, unregister them from a Velocity plugin");
    }

    @Override
    public Duration claimTimeout() {
        return catalog.claimTimeout();
    }

    @Override
    public CompletableFuture<List<Report>> open() {
        // An empty body carries no target key, which the dispatcher treats as a request for every
        // open report.
        return list(new JsonObject());
    }

    @Override
    public CompletableFuture<List<Report>> openAgainst(final UUID target) {
        final JsonObject body = new JsonObject();
        // The UUID is sent in its string form, which the dispatcher parses back with
        // UUID.fromString.
        body.addProperty("target", Objects.requireNonNull(target, "target").toString());
        return list(body);
    }

    @Override
    public CompletableFuture<Optional<Report>> find(final String id) {
        return single(NetworkCalls.Action.REPORT_FIND, withId(id));
    }

    @Override
    public CompletableFuture<ReportSubmission> file(
            final UUID reporter,
            final String reporterName,
            final UUID target,
            final String reason
    ) {
        final JsonObject body = new JsonObject();
        body.addProperty("reporter", Objects.requireNonNull(reporter, "reporter").toString());
        // A null reporter name is sent as an empty string, while a null reporter, target or reason
        // throws before anything is sent.
        body.addProperty("reporter-name", reporterName == null ? "" : reporterName);
        body.addProperty("target", Objects.requireNonNull(target, "target").toString());
        body.addProperty("reason", Objects.requireNonNull(reason, "reason"));
        // This is the only call here that passes link.call a third argument, the target UUID.
        return link.call(NetworkCalls.Action.REPORT_FILE, body, target)
                .thenApply($ -> ApiJson.read($.get("submission"), ReportSubmission.class));
    }

    @Override
    public CompletableFuture<Optional<Report>> claim(final String id, final String staff) {
        final JsonObject body = withId(id);
        body.addProperty("staff", Objects.requireNonNull(staff, "staff"));
        return single(NetworkCalls.Action.REPORT_CLAIM, body);
    }

    @Override
    public CompletableFuture<Optional<Report>> release(final String id) {
        return single(NetworkCalls.Action.REPORT_RELEASE, withId(id));
    }

    @Override
    public CompletableFuture<Optional<Report>> close(
            final String id,
            final String staff,
            final ReportVerdict verdict
    ) {
        final JsonObject body = withId(id);
        body.addProperty("staff", Objects.requireNonNull(staff, "staff"));
        // A null verdict is sent as VALID, which is the same default the dispatcher applies to a
        // missing or unknown id.
        body.addProperty("verdict", (verdict == null ? ReportVerdict.VALID : verdict).id());
        return single(NetworkCalls.Action.REPORT_CLOSE, body);
    }

    private CompletableFuture<List<Report>> list(final JsonObject body) {
        // open and openAgainst share the REPORT_OPEN action, and only the "reports" array is read
        // from the reply.
        return link.call(NetworkCalls.Action.REPORT_OPEN, body)
                .thenApply($ -> ApiJson.list($.get("reports"), Report.class));
    }

    private CompletableFuture<Optional<Report>> single(final NetworkCalls.Action action, final JsonObject body) {
        // The dispatcher sends JSON null under "report" when nothing matched.
        return link.call(action, body).thenApply($ -> ApiJson.optional($.get("report"), Report.class));
    }

    /**
     * A new object is built on each call, because claim and close add more keys to it.
     */
    private static JsonObject withId(final String id) {
        final JsonObject body = new JsonObject();
        body.addProperty("id", Objects.requireNonNull(id, "id"));
        return body;
    }

}
