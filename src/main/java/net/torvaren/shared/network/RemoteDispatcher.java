/*
 * Turns one request frame into one reply frame. It switches on the action, reads the arguments
 * from the JSON body, calls the matching service and wraps the result in a small JSON object under
 * a fixed key. Audit and the notice sink are always held. Every other service comes through a
 * supplier that is read again on each call, so a service can appear or vanish between calls. An
 * absent service throws IllegalStateException, and dispatch turns that into a failure frame
 * carrying its message. Clan, queue and joinme actions are handed whole to their own dispatchers,
 * and RemoteMaintenance, RemoteNotifications and RemoteReports build bodies with the same keys
 * read here.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.torvaren.api.admin.AuditService;
import net.torvaren.api.admin.Broadcast;
import net.torvaren.api.admin.Delivery;
import net.torvaren.api.admin.MaintenanceService;
import net.torvaren.api.admin.StaffAlert;
import net.torvaren.api.admin.StaffChat;
import net.torvaren.api.moderation.AltService;
import net.torvaren.api.moderation.PunishmentTemplate;
import net.torvaren.api.moderation.PunishmentTemplates;
import net.torvaren.api.moderation.Report;
import net.torvaren.api.moderation.ReportReason;
import net.torvaren.api.moderation.ReportService;
import net.torvaren.api.moderation.ReportVerdict;
import net.torvaren.api.queue.QueueService;
import net.torvaren.api.reward.Vote;
import net.torvaren.api.reward.VoteService;
import net.torvaren.api.social.ClanService;
import net.torvaren.shared.joinme.JoinMeEndpoint;

public final class RemoteDispatcher {

    /**
     * Most pending votes one claim call hands out.
     */
    public static final int CLAIM_BATCH = 10;

    /**
     * Audit and the notice sink are used directly, with no availability check, so every audit and
     * notice action always reaches them.
     */
    private final AuditService audit;

    /**
     * The optional services are held as suppliers and resolved through the private accessors at
     * each call, never cached.
     */
    private final Supplier<Optional<MaintenanceService>> maintenance;

    private final NoticeSink notices;

    private final Supplier<Optional<ReportService>> reports;

    private final Supplier<Optional<PunishmentTemplates>> templates;

    private final Supplier<Optional<AltService>> alts;

    private final Supplier<Optional<ClanService>> clans;

    private final Supplier<Optional<VoteService>> votes;

    private final Supplier<Optional<QueueService>> queue;

    private final Supplier<Optional<JoinMeEndpoint>> joinMe;

    /**
     * Alts, clans, votes, the queue and joinme stay off here: their suppliers always yield empty,
     * so those actions fail with the accessor's message.
     */
    public RemoteDispatcher(
            final AuditService audit,
            final Supplier<Optional<MaintenanceService>> maintenance,
            final NoticeSink notices,
            final Supplier<Optional<ReportService>> reports,
            final Supplier<Optional<PunishmentTemplates>> templates
    ) {
        this(audit, maintenance, notices, reports, templates, Optional::empty, Optional::empty, Optional::empty,
                Optional::empty, Optional::empty);
    }

    /** Adds the alt records; clans, votes, the queue and joinme stay off. */
    public RemoteDispatcher(
            final AuditService audit,
            final Supplier<Optional<MaintenanceService>> maintenance,
            final NoticeSink notices,
            final Supplier<Optional<ReportService>> reports,
            final Supplier<Optional<PunishmentTemplates>> templates,
            final Supplier<Optional<AltService>> alts
    ) {
        this(audit, maintenance, notices, reports, templates, alts, Optional::empty, Optional::empty,
                Optional::empty, Optional::empty);
    }

    /**
     * Every argument must be non-null, but each supplier may yield an empty Optional to mark its
     * service as off.
     */
    public RemoteDispatcher(
            final AuditService audit,
            final Supplier<Optional<MaintenanceService>> maintenance,
            final NoticeSink notices,
            final Supplier<Optional<ReportService>> reports,
            final Supplier<Optional<PunishmentTemplates>> templates,
            final Supplier<Optional<AltService>> alts,
            final Supplier<Optional<ClanService>> clans,
            final Supplier<Optional<VoteService>> votes,
            final Supplier<Optional<QueueService>> queue,
            final Supplier<Optional<JoinMeEndpoint>> joinMe
    ) {
        // The null checks fail at construction with the parameter name, rather than at the first
        // request that needs the value.
        this.audit = Objects.requireNonNull(audit, "audit");
        this.maintenance = Objects.requireNonNull(maintenance, "maintenance");
        this.notices = Objects.requireNonNull(notices, "notices");
        this.reports = Objects.requireNonNull(reports, "reports");
        this.templates = Objects.requireNonNull(templates, "templates");
        this.alts = Objects.requireNonNull(alts, "alts");
        this.clans = Objects.requireNonNull(clans, "clans");
        this.votes = Objects.requireNonNull(votes, "votes");
        this.queue = Objects.requireNonNull(queue, "queue");
        this.joinMe = Objects.requireNonNull(joinMe, "joinMe");
    }

    /**
     * Runs one request and answers with its reply frame. Failures are folded into the reply rather
     * than thrown.
     *
     * @param origin the server that made the call, passed on to the notice sink
     */
    public CompletableFuture<JsonObject> dispatch(final NetworkCalls.Request request, final String origin) {
        // run can throw before any future exists, for example while parsing an argument or when a
        // service is off, so the body is built inside the try.
        final CompletableFuture<JsonObject> body;
        try {
            // A null origin is passed on as an empty string, so the notice sink never receives
            // null from here.
            body = run(request.action(), request.body(), origin == null ? "" : origin);
        } catch (final RuntimeException thrown) {
            // Synchronous failures still become a completed failure frame carrying the request id,
            // so the caller sees one reply shape either way.
            return CompletableFuture.completedFuture(NetworkCalls.failure(request.id(), message(thrown)));
        }
        // handle covers both outcomes, and an asynchronous failure goes through message just as a
        // synchronous one does.
        return body.handle((answer, failure) -> failure == null
                ? NetworkCalls.answer(request.id(), answer)
                : NetworkCalls.failure(request.id(), message(failure)));
    }

    /**
     * The switch has no default, so it must name every Action constant. Arguments are read while
     * the call is built, so anything they throw surfaces synchronously and is caught in dispatch.
     */
    private CompletableFuture<JsonObject> run(final NetworkCalls.Action action, final JsonObject body,
                                              final String origin) {
        return switch (action) {
            // The result of record is ignored, and success is answered with an empty object.
            case AUDIT_RECORD -> audit.record(ApiJson.string(body, "actor"), ApiJson.string(body, "action"),
                    ApiJson.stringOr(body, "target", ""), ApiJson.stringOr(body, "details", ""))
                    .thenApply($ -> new JsonObject());
            // A missing or blank target reaches audit.latest as null rather than as an empty
            // string. The limit defaults to 15 entries.
            case AUDIT_LATEST -> audit.latest(blankToNull(ApiJson.stringOr(body, "target", "")),
                            ApiJson.number(body, "limit", 15))
                    .thenApply($ -> listed("entries", $));
            case MAINTENANCE_STATE -> maintenance().state().thenApply($ -> single("state", ApiJson.tree($)));
            case MAINTENANCE_SET -> setMaintenance(body).thenApply($ -> flag("changed", $));
            case STAFF_ALERT -> notices.staff(ApiJson.read(body.get("alert"), StaffAlert.class), origin)
                    .thenApply(RemoteDispatcher::delivery);
            case STAFF_CHAT -> notices.chat(ApiJson.read(body.get("chat"), StaffChat.class), origin)
                    .thenApply(RemoteDispatcher::delivery);
            case BROADCAST -> notices.broadcast(ApiJson.read(body.get("broadcast"), Broadcast.class), origin)
                    .thenApply(RemoteDispatcher::delivery);
            // Answered locally without any accessor, so this works even when reports or templates
            // are off.
            case MODERATION_CATALOG -> CompletableFuture.completedFuture(catalog());
            // reporter-name is optional and defaults to an empty string, while reporter and target
            // are read as UUIDs.
            case REPORT_FILE -> reports().file(ApiJson.uuid(body, "reporter"),
                            ApiJson.stringOr(body, "reporter-name", ""),
                            ApiJson.uuid(body, "target"), ApiJson.string(body, "reason"))
                    .thenApply($ -> single("submission", ApiJson.tree($)));
            case REPORT_OPEN -> openReports(body).thenApply($ -> listed("reports", $));
            // report puts JSON null under "report" when the Optional is empty, so the key is
            // always present.
            case REPORT_FIND -> reports().find(ApiJson.string(body, "id")).thenApply(RemoteDispatcher::report);
            case REPORT_CLAIM -> reports().claim(ApiJson.string(body, "id"), ApiJson.string(body, "staff"))
                    .thenApply(RemoteDispatcher::report);
            case REPORT_RELEASE -> reports().release(ApiJson.string(body, "id"))
                    .thenApply(RemoteDispatcher::report);
            // A missing or unknown verdict id falls back to VALID.
            case REPORT_CLOSE -> reports().close(ApiJson.string(body, "id"), ApiJson.string(body, "staff"),
                            ReportVerdict.byId(ApiJson.stringOr(body, "verdict", "")).orElse(ReportVerdict.VALID))
                    .thenApply(RemoteDispatcher::report);
            // These register and unregister calls return nothing. done runs them on the spot, so
            // their exceptions are thrown from run and caught in dispatch.
            case REASON_REGISTER -> done(() -> reports().registerReason(
                    ApiJson.read(body.get("reason"), ReportReason.class)));
            case REASON_UNREGISTER -> done(() -> reports().unregisterReason(ApiJson.string(body, "id")));
            case TEMPLATE_REGISTER -> done(() -> templates().register(
                    ApiJson.read(body.get("template"), PunishmentTemplate.class)));
            case TEMPLATE_UNREGISTER -> done(() -> templates().unregister(ApiJson.string(body, "id")));
            case TEMPLATE_PREVIEW -> templates().preview(ApiJson.uuid(body, "target"),
                            ApiJson.string(body, "template"))
                    .thenApply($ -> single("preview", ApiJson.tree($)));
            case TEMPLATE_PUNISH -> templates().punish(ApiJson.uuid(body, "target"),
                            ApiJson.string(body, "template"),
                            ApiJson.stringOr(body, "actor", ""), ApiJson.stringOr(body, "note", ""))
                    .thenApply($ -> single("punishment", ApiJson.tree($)));
            case ALTS_FIND -> alts().alts(ApiJson.uuid(body, "player")).thenApply($ -> listed("alts", $));
            // clans() is resolved before delegation, so when clans are off, ClanCalls never sees
            // the request.
            case CLAN_LOOKUP, CLAN_GET, CLAN_FIND, CLAN_LIST, CLAN_ACT, CLAN_MANAGE ->
                    ClanCalls.dispatch(clans(), action, body);
            case VOTE_SITES -> votes().sites().thenApply($ -> listed("sites", $));
            case VOTE_CAST -> castVote(body).thenApply($ -> single("vote", ApiJson.tree($)));
            case VOTE_STATS -> votes().stats(ApiJson.uuid(body, "player"))
                    .thenApply($ -> single("stats", ApiJson.tree($)));
            case VOTE_PENDING -> votes().pending(ApiJson.uuid(body, "player"))
                    .thenApply($ -> listed("votes", $));
            // The limit is clamped into 1..CLAIM_BATCH. Absent it gives 10, 0 becomes 1 and 50
            // becomes 10.
            case VOTE_CLAIM -> votes().claim(ApiJson.uuid(body, "player"), ApiJson.stringOr(body, "name", ""),
                            Math.clamp(ApiJson.number(body, "limit", CLAIM_BATCH), 1, CLAIM_BATCH))
                    .thenApply($ -> listed("votes", $));
            // As with clans, the queue accessor throws before QueueCalls is reached when the queue
            // is off.
            case QUEUE_JOIN, QUEUE_LEAVE, QUEUE_POSITIONS, QUEUE_LIST, QUEUE_MANAGE ->
                    QueueCalls.dispatch(queue(), action, body);
            // JoinMeCalls gets the resolved endpoint, so it too is never reached when joinme is
            // off.
            case JOINME_CHECK, JOINME_CREATE, JOINME_LIST, JOINME_FIND, JOINME_JOIN, JOINME_CANCEL,
                 JOINME_PREVIEW -> JoinMeCalls.dispatch(joinMe(), action, body);
        };
    }

    /**
     * Casts a vote by account when the caller gives one, otherwise by name.
     */
    private CompletableFuture<Vote> castVote(final JsonObject body) {
        // The service defaults to an empty string when absent.
        final String service = ApiJson.stringOr(body, "service", "");
        final String player = ApiJson.stringOr(body, "player", "");
        // An absent or empty "player" selects the by-name path, and "name" is then required. For
        // example, {"player":"","name":"Steve"} votes by name, while any non-empty player must
        // parse as a UUID.
        return player.isEmpty()
                ? votes().vote(ApiJson.string(body, "name"), service)
                : votes().vote(ApiJson.uuid(body, "player"), service);
    }

    /**
     * The "kind" value must be exactly "network", "server" or "group". Only server and group read
     * "name", and any other kind throws an IllegalArgumentException whose message becomes the
     * failure reply.
     */
    private CompletableFuture<Boolean> setMaintenance(final JsonObject body) {
        final boolean active = ApiJson.flag(body, "active");
        final String actor = ApiJson.stringOr(body, "actor", "");
        return switch (ApiJson.string(body, "kind")) {
            case "network" -> maintenance().setNetwork(active, actor);
            case "server" -> maintenance().setServer(ApiJson.string(body, "name"), active, actor);
            case "group" -> maintenance().setGroup(ApiJson.string(body, "name"), active, actor);
            default -> throw new IllegalArgumentException("unknown maintenance kind");
        };
    }

    private CompletableFuture<List<Report>> openReports(final JsonObject body) {
        final String target = ApiJson.stringOr(body, "target", "");
        // An empty target lists every open report. Anything else must parse as a UUID, otherwise
        // UUID.fromString throws IllegalArgumentException and its message is sent back.
        return target.isEmpty() ? reports().open() : reports().openAgainst(UUID.fromString(target));
    }

    /**
     * Reads the suppliers directly instead of through the accessors, so an absent service gives a
     * false flag, an empty list and a claim-millis of 0 rather than an error.
     */
    private JsonObject catalog() {
        final JsonObject body = new JsonObject();
        final Optional<ReportService> report = reports.get();
        final Optional<PunishmentTemplates> punish = templates.get();
        body.addProperty("reports", report.isPresent());
        body.addProperty("templates", punish.isPresent());
        body.add("reasons", ApiJson.array(report.map(ReportService::reasons).orElse(List.of())));
        // The claim timeout travels as whole milliseconds, so any sub-millisecond part of the
        // Duration is dropped.
        body.addProperty("claim-millis", report.map(service -> service.claimTimeout().toMillis()).orElse(0L));
        body.add("template-list", ApiJson.array(punish.map(PunishmentTemplates::templates).orElse(List.of())));
        return body;
    }

    /**
     * Each accessor asks its supplier again. The exception text reaches the caller verbatim,
     * because message prefers IllegalStateException messages.
     */
    private MaintenanceService maintenance() {
        return maintenance.get().orElseThrow(() -> new IllegalStateException("maintenance is off on the proxy"));
    }

    private ReportService reports() {
        return reports.get().orElseThrow(() -> new IllegalStateException("reports are off on the proxy"));
    }

    private PunishmentTemplates templates() {
        return templates.get().orElseThrow(() -> new IllegalStateException("punishments are off on the proxy"));
    }

    private AltService alts() {
        return alts.get().orElseThrow(() -> new IllegalStateException("alt detection is off on the proxy"));
    }

    private ClanService clans() {
        return clans.get().orElseThrow(() -> new IllegalStateException("clans are off on the proxy"));
    }

    private VoteService votes() {
        return votes.get().orElseThrow(() -> new IllegalStateException("votes are off on the proxy"));
    }

    private QueueService queue() {
        return queue.get().orElseThrow(() -> new IllegalStateException("the queue is off on the proxy"));
    }

    private JoinMeEndpoint joinMe() {
        return joinMe.get().orElseThrow(() -> new IllegalStateException("joinme is off on the proxy"));
    }

    /**
     * The action runs on the calling thread before the future is made, so the returned future only
     * ever carries the empty object.
     */
    private static CompletableFuture<JsonObject> done(final Runnable action) {
        action.run();
        return CompletableFuture.completedFuture(new JsonObject());
    }

    /**
     * The enum constant's name is sent as a string, and RemoteNotifications reads it back with
     * Delivery.valueOf, so a renamed constant would break that parse.
     */
    private static JsonObject delivery(final Delivery delivery) {
        final JsonObject body = new JsonObject();
        body.addProperty("delivery", delivery.name());
        return body;
    }

    private static JsonObject report(final Optional<Report> report) {
        return single("report", report.map(ApiJson::tree).orElse(JsonNull.INSTANCE));
    }

    private static JsonObject single(final String key, final JsonElement value) {
        final JsonObject body = new JsonObject();
        body.add(key, value);
        return body;
    }

    private static JsonObject flag(final String key, final boolean value) {
        final JsonObject body = new JsonObject();
        body.addProperty(key, value);
        return body;
    }

    /**
     * Packs records into an array without letting the frame get too big; {@code truncated} is set
     * when records had to be dropped.
     */
    private static JsonObject listed(final String key, final List<?> values) {
        final JsonArray all = ApiJson.array(values);
        // The truncated flag is true exactly when fewer elements survive than went in. For
        // example, 40 records with 30 kept gives truncated true.
        final JsonArray kept = NetworkCalls.within(all, 28000);
        final JsonObject body = new JsonObject();
        body.add(key, kept);
        body.addProperty("truncated", kept.size() < all.size());
        return body;
    }

    private static String blankToNull(final String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Digs through the wrappers an asynchronous chain buries its exception in. The message of an
     * {@link IllegalArgumentException} or {@link IllegalStateException} in the cause chain wins;
     * otherwise the caller gets the message of the unwrapped cause, or its class name.
     */
    static String message(final Throwable error) {
        Throwable cause = error;
        // Only CompletionException layers that have a cause are peeled. For example,
        // CompletionException(ExecutionException(IllegalStateException("x"))) stops at the
        // ExecutionException, but the walk below still finds "x".
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // The walk starts at the unwrapped cause and checks every deeper cause for an argument or
        // state exception that has a message.
        for (Throwable walk = cause; walk != null; walk = walk.getCause()) {
            if ((walk instanceof IllegalArgumentException || walk instanceof IllegalStateException)
                    && walk.getMessage() != null) {
                return walk.getMessage();
            }
        }
        // Fallback example: a NullPointerException without a message yields
        // "NullPointerException".
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    /**
     * Where the remote calls for staff alerts, chat and broadcasts end up.
     */
    public interface NoticeSink {

        /**
         * When called from dispatch, origin is the caller's server or an empty string, never null.
         */
        CompletableFuture<Delivery> staff(StaffAlert alert, String origin);

        CompletableFuture<Delivery> chat(StaffChat message, String origin);

        CompletableFuture<Delivery> broadcast(Broadcast broadcast, String origin);

    }

}
