/*
 * Implements the queue service twice over. The instance methods turn each call into a JSON body,
 * send it over a ProxyLink and decode the answer. The static dispatch runs on the receiving side:
 * it calls a local QueueService and encodes the result in the shape the instance methods read
 * back. Both sides must agree on field names such as player, target, op, left, changed, count and
 * the list keys. Management operations share one action and are told apart by op, while leave and
 * queue lookups are told apart by whether a target is present.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.torvaren.api.queue.QueueInfo;
import net.torvaren.api.queue.QueuePosition;
import net.torvaren.api.queue.QueueResult;
import net.torvaren.api.queue.QueueService;
import net.torvaren.api.queue.QueueStatus;
import net.torvaren.api.queue.QueueTarget;
import net.torvaren.shared.queue.QueueCodec;

/**
 * Queue calls over the proxy link, plus the serving side that answers them
 * from a local queue service.
 */
public final class QueueCalls implements QueueService {

    /**
     * Budget passed to NetworkCalls.within for the entries of a single queue; the other list
     * answers use 28000 instead.
     */
    static final int ENTRY_BUDGET = 27_000;

    private final ProxyLink link;

    public QueueCalls(ProxyLink link) {
        this.link = link;
    }

    @Override
    public CompletableFuture<QueueResult> join(UUID player, QueueTarget target) {
        JsonObject body = player(player);
        body.addProperty("target", target.id());
        // exceptionally also catches errors thrown while decoding, so a failed call or decode
        // becomes a result rather than a failed future. A RemoteCallException anywhere in the
        // completion chain gives DISABLED, and any other error gives FAILED.
        return link.call(NetworkCalls.Action.QUEUE_JOIN, body)
                .thenApply(QueueCodec::result)
                .exceptionally(e -> QueueResult.of(refused(e)
                        ? QueueStatus.DISABLED : QueueStatus.FAILED));
    }

    @Override
    public CompletableFuture<Boolean> leave(UUID player) {
        // Sent without a target, which dispatch maps to the one-argument leave on the local
        // service; flag yields false when the answer lacks a boolean left.
        return link.call(NetworkCalls.Action.QUEUE_LEAVE, player(player))
                .thenApply(a -> flag(a, "left"));
    }

    @Override
    public CompletableFuture<Boolean> leave(UUID player, QueueTarget target) {
        JsonObject body = player(player);
        body.addProperty("target", target.id());
        return link.call(NetworkCalls.Action.QUEUE_LEAVE, body)
                .thenApply(a -> flag(a, "left"));
    }

    @Override
    public CompletableFuture<List<QueuePosition>> positions(UUID player) {
        return link.call(NetworkCalls.Action.QUEUE_POSITIONS, player(player))
                .thenApply(answer -> {
                    List<QueuePosition> positions = new ArrayList<>();
                    JsonElement list = answer.get("positions");
                    // A missing or non-array positions field gives an empty list rather than an
                    // error, and entries QueueCodec.position cannot decode are skipped.
                    if (list != null && list.isJsonArray()) {
                        list.getAsJsonArray().forEach(e ->
                                QueueCodec.position(e).ifPresent(positions::add));
                    }
                    // Returned as an unmodifiable copy, so callers cannot change the decoded list.
                    return List.copyOf(positions);
                });
    }

    @Override
    public CompletableFuture<List<QueueInfo>> queues() {
        return link.call(NetworkCalls.Action.QUEUE_LIST, new JsonObject())
                .thenApply(answer -> {
                    List<QueueInfo> queues = new ArrayList<>();
                    JsonElement list = answer.get("queues");
                    if (list != null && list.isJsonArray()) {
                        list.getAsJsonArray().forEach(e ->
                                QueueCodec.info(e).ifPresent(queues::add));
                    }
                    return List.copyOf(queues);
                });
    }

    @Override
    public CompletableFuture<Optional<QueueInfo>> queue(QueueTarget target) {
        JsonObject body = new JsonObject();
        body.addProperty("target", target.id());
        // Reuses QUEUE_LIST: the target field makes dispatch answer with one queue under the queue
        // key, which is absent when the local service found none.
        return link.call(NetworkCalls.Action.QUEUE_LIST, body)
                .thenApply(answer -> QueueCodec.info(answer.get("queue")));
    }

    @Override
    public CompletableFuture<Boolean> pause(QueueTarget target, String actor) {
        return manage("pause", target, actor).thenApply(a -> flag(a, "changed"));
    }

    @Override
    public CompletableFuture<Boolean> resume(QueueTarget target, String actor) {
        return manage("resume", target, actor).thenApply(a -> flag(a, "changed"));
    }

    @Override
    public CompletableFuture<Integer> clear(QueueTarget target) {
        // The count defaults to 0 when the answer carries none; clear and send pass an empty
        // actor.
        return manage("clear", target, "").thenApply(a -> ApiJson.number(a, "count", 0));
    }

    @Override
    public CompletableFuture<Optional<UUID>> sendNext(QueueTarget target) {
        return manage("send", target, "").thenApply(a -> {
            String player = ApiJson.stringOr(a, "player", "");
            // The serving side leaves out player when nobody was sent, so an empty string means no
            // one; a malformed id makes UUID.fromString throw and fails the future.
            return player.isEmpty() ? Optional.<UUID>empty() : Optional.of(UUID.fromString(player));
        });
    }

    @Override
    public CompletableFuture<Boolean> joinable(String server, boolean joinable) {
        JsonObject body = new JsonObject();
        body.addProperty("op", "joinable");
        body.addProperty("server", server);
        body.addProperty("joinable", joinable);
        return link.call(NetworkCalls.Action.QUEUE_MANAGE, body)
                .thenApply(a -> flag(a, "changed"));
    }

    @Override
    public CompletableFuture<Set<String>> closedServers() {
        JsonObject body = new JsonObject();
        body.addProperty("op", "closed");
        return link.call(NetworkCalls.Action.QUEUE_MANAGE, body)
                .thenApply(a -> {
                    Set<String> closed = new LinkedHashSet<>();
                    JsonElement list = a.get("servers");
                    if (list != null && list.isJsonArray()) {
                        // The LinkedHashSet drops duplicate server names before the copy.
                        list.getAsJsonArray().forEach(e -> closed.add(NetworkCalls.text(e)));
                    }
                    return Set.copyOf(closed);
                });
    }

    private CompletableFuture<JsonObject> manage(String op, QueueTarget target, String actor) {
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("target", target.id());
        // A null actor is sent as an empty string, the same value dispatch uses when actor is
        // missing.
        body.addProperty("actor", actor == null ? "" : actor);
        return link.call(NetworkCalls.Action.QUEUE_MANAGE, body);
    }

    /** Serves the queue calls against the given local queue service. */
    public static CompletableFuture<JsonObject> dispatch(QueueService queue,
                                                         NetworkCalls.Action action,
                                                         JsonObject p) {
        // Each case calls the local service and encodes its result into the JSON the matching
        // instance method decodes. Unknown actions and unparsable targets throw here directly
        // instead of returning a failed future.
        return switch (action) {
            case QUEUE_JOIN -> queue.join(ApiJson.uuid(p, "player"), target(p))
                    .thenApply(QueueCodec::result);
            // The presence of target picks the overload, matching the two leave methods on the
            // calling side.
            case QUEUE_LEAVE -> (p.has("target")
                    ? queue.leave(ApiJson.uuid(p, "player"), target(p))
                    : queue.leave(ApiJson.uuid(p, "player")))
                    .thenApply(b -> flagged("left", b));
            case QUEUE_POSITIONS -> queue.positions(ApiJson.uuid(p, "player"))
                    .thenApply(positions -> {
                        JsonArray list = new JsonArray();
                        positions.forEach(q -> list.add(QueueCodec.position(q)));
                        JsonObject out = new JsonObject();
                        // The encoded list is fitted by NetworkCalls.within before it is sent.
                        out.add("positions", NetworkCalls.within(list, 28000));
                        return out;
                    });
            // With a target the answer is one queue with its entries; without one it is every
            // queue with its entries emptied.
            case QUEUE_LIST -> p.has("target")
                    ? queue.queue(target(p)).thenApply(QueueCalls::single)
                    : queue.queues().thenApply(QueueCalls::listed);
            case QUEUE_MANAGE -> manage(queue, p);
            default -> throw new IllegalArgumentException("no queue call");
        };
    }

    private static CompletableFuture<JsonObject> manage(QueueService queue, JsonObject p) {
        String op = ApiJson.string(p, "op");
        // pause, resume and joinable answer with a changed flag, clear with count, send with
        // player and closed with servers.
        return switch (op) {
            case "pause" -> queue.pause(target(p), ApiJson.stringOr(p, "actor", ""))
                    .thenApply(b -> flagged("changed", b));
            case "resume" -> queue.resume(target(p), ApiJson.stringOr(p, "actor", ""))
                    .thenApply(b -> flagged("changed", b));
            case "clear" -> queue.clear(target(p)).thenApply(n -> {
                JsonObject out = new JsonObject();
                out.addProperty("count", n);
                return out;
            });
            case "send" -> queue.sendNext(target(p)).thenApply(player -> {
                JsonObject out = new JsonObject();
                player.ifPresent(id -> out.addProperty("player", id.toString()));
                return out;
            });
            case "joinable" -> queue.joinable(ApiJson.string(p, "server"),
                            ApiJson.flag(p, "joinable"))
                    .thenApply(b -> flagged("changed", b));
            case "closed" -> queue.closedServers().thenApply(servers -> {
                JsonArray list = new JsonArray();
                // Sorting gives the answer a stable alphabetical order before it is fitted to the
                // budget.
                servers.stream().sorted().forEach(list::add);
                JsonObject out = new JsonObject();
                out.add("servers", NetworkCalls.within(list, 28000));
                return out;
            });
            default -> throw new IllegalArgumentException("unknown queue action");
        };
    }

    private static JsonObject single(Optional<QueueInfo> info) {
        JsonObject out = new JsonObject();
        info.ifPresent(queue -> {
            JsonObject json = QueueCodec.info(queue);
            // Only the entries array is fitted, to ENTRY_BUDGET, and the other queue fields are
            // kept whole. An empty Optional leaves out the queue key entirely.
            json.add("entries", NetworkCalls.within(json.getAsJsonArray("entries"), ENTRY_BUDGET));
            out.add("queue", json);
        });
        return out;
    }

    /** Queues without their entries: the overview stays a line per queue. */
    private static JsonObject listed(List<QueueInfo> queues) {
        JsonArray list = new JsonArray();
        for (QueueInfo queue : queues) {
            JsonObject json = QueueCodec.info(queue);
            // Overwrites whatever entries QueueCodec.info produced, so only the per-queue summary
            // fields are sent.
            json.add("entries", new JsonArray());
            list.add(json);
        }
        JsonArray fitted = NetworkCalls.within(list, 28000);
        JsonObject out = new JsonObject();
        out.add("queues", fitted);
        // True when within returned fewer queues than were listed, for example 40 queues fitted
        // down to 25. queues() on the calling side does not read this flag.
        out.addProperty("truncated", fitted.size() < list.size());
        return out;
    }

    private static QueueTarget target(JsonObject p) {
        // An unparsable target ends the call with IllegalArgumentException.
        return QueueTarget.parse(ApiJson.string(p, "target"))
                .orElseThrow(() -> new IllegalArgumentException("invalid target"));
    }

    private static JsonObject player(UUID player) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player.toString());
        return body;
    }

    private static JsonObject flagged(String name, boolean value) {
        JsonObject out = new JsonObject();
        out.addProperty(name, value);
        return out;
    }

    private static boolean flag(JsonObject answer, String name) {
        JsonElement value = answer.get(name);
        // Only a real JSON boolean counts: a missing field, JSON null or the string "true" all
        // give false.
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    /** True when the failure, unwrapped from completion wrappers, is a refused remote call. */
    static boolean refused(Throwable error) {
        Throwable finding = error;
        // Peels nested CompletionException layers, so
        // CompletionException(CompletionException(RemoteCallException)) counts as refused. A
        // wrapper with no cause stops the walk and gives false.
        while (finding instanceof CompletionException && finding.getCause() != null) {
            finding = finding.getCause();
        }
        return finding instanceof RemoteCallException;
    }
}
