/*
 * Carries JoinMe requests both ways over a ProxyLink, in the same pattern as the clan calls. Calls
 * made for a player go through callAs with that player (creator, viewer or joiner), and the others
 * through call. The static dispatch reads the same keys, runs them on a JoinMeEndpoint and wraps
 * each answer under one key. unreachable turns failed calls into a JoinMeResult status,
 * recognising a disabled proxy by the exact OFF message in the remote error.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;

import net.torvaren.api.joinme.JoinMe;
import net.torvaren.api.joinme.JoinMeResult;
import net.torvaren.shared.joinme.JoinMeCodec;
import net.torvaren.shared.joinme.JoinMeDraft;
import net.torvaren.shared.joinme.JoinMeEndpoint;
import net.torvaren.shared.joinme.JoinMeTerms;
import net.torvaren.shared.network.NetworkCalls.Action;

/**
 * JoinMe requests over the proxy link: the calling side and the dispatch of a request onto a real
 * JoinMe endpoint.
 */
public final class JoinMeCalls {

    /**
     * The message a proxy answers with when JoinMe is off there.
     */
    public static final String OFF = "joinme is off on the proxy";
    /**
     * Used only by the calling-side instance methods; dispatch needs no link.
     */
    private final ProxyLink link;

    public JoinMeCalls(ProxyLink link) {
        this.link = link;
    }

    public CompletableFuture<JoinMeTerms> check(JoinMeDraft draft) {
        JsonObject body = new JsonObject();
        body.add("draft", JoinMeCodec.encode(draft));
        return link.callAs(draft.spot().creator(), Action.JOINME_CHECK, body)
                .thenApply(answer -> JoinMeCodec.terms(answer.get("terms")))
                .exceptionally(error -> JoinMeTerms.refused(unreachable(error)));
    }

    public CompletableFuture<JoinMeResult> create(JoinMeDraft draft) {
        JsonObject body = new JsonObject();
        body.add("draft", JoinMeCodec.encode(draft));
        return link.callAs(draft.spot().creator(), Action.JOINME_CREATE, body)
                .thenApply(answer -> JoinMeCodec.result(answer.get("result")))
                .exceptionally(error -> JoinMeResult.of(unreachable(error)));
    }

    public CompletableFuture<JoinMeResult> preview(JoinMeDraft draft) {
        JsonObject body = new JsonObject();
        body.add("draft", JoinMeCodec.encode(draft));
        return link.callAs(draft.spot().creator(), Action.JOINME_PREVIEW, body)
                .thenApply(answer -> JoinMeCodec.result(answer.get("result")))
                .exceptionally(error -> JoinMeResult.of(unreachable(error)));
    }

    public CompletableFuture<List<JoinMe>> list(UUID viewer) {
        JsonObject body = new JsonObject();
        if (viewer != null) {
            body.addProperty("viewer", viewer.toString());
        }
        // A null viewer is sent with no "viewer" key and passed to callAs as null. Failures are
        // not caught here and reach the caller.
        return link.callAs(viewer, Action.JOINME_LIST, body)
                .thenApply(answer -> joinMes(answer.get("joinmes")));
    }

    public CompletableFuture<Optional<JoinMe>> find(String id) {
        // Ids that JoinMeCodec.validId rejects are answered locally, without a network call.
        if (!JoinMeCodec.validId(id)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        return link.call(Action.JOINME_FIND, body)
                .thenApply(answer -> JoinMeCodec.joinMe(answer.get("joinme")));
    }

    public CompletableFuture<JoinMeResult> join(UUID player, String id) {
        if (!JoinMeCodec.validId(id)) {
            // An id that cannot be valid is reported as NOT_FOUND, just as for an unknown id.
            return CompletableFuture.completedFuture(JoinMeResult.of(JoinMeResult.Status.NOT_FOUND));
        }
        JsonObject body = new JsonObject();
        body.addProperty("player", player.toString());
        body.addProperty("id", id);
        return link.callAs(player, Action.JOINME_JOIN, body)
                .thenApply(answer -> JoinMeCodec.result(answer.get("result")))
                .exceptionally(error -> JoinMeResult.of(unreachable(error)));
    }

    public CompletableFuture<Boolean> cancel(String id, UUID creator) {
        JsonObject body = new JsonObject();
        if (id != null) {
            body.addProperty("id", id);
        }
        if (creator != null) {
            body.addProperty("creator", creator.toString());
        }
        // An answer without a boolean-like "cancelled" primitive counts as not cancelled.
        return link.call(Action.JOINME_CANCEL, body).thenApply(answer -> {
            JsonElement cancelled = answer.get("cancelled");
            return cancelled != null && cancelled.isJsonPrimitive() && cancelled.getAsBoolean();
        });
    }

    /**
     * Runs one JoinMe call against the real registry.
     */
    public static CompletableFuture<JsonObject> dispatch(JoinMeEndpoint endpoint, Action action, JsonObject body) {
        return switch (action) {
            case JOINME_CHECK -> endpoint.check(draft(body))
                    .thenApply(terms -> single("terms", JoinMeCodec.encode(terms)));
            case JOINME_CREATE -> endpoint.create(draft(body))
                    .thenApply(result -> single("result", JoinMeCodec.encode(result)));
            case JOINME_PREVIEW -> endpoint.preview(draft(body))
                    .thenApply(result -> single("result", JoinMeCodec.encode(result)));
            case JOINME_LIST -> endpoint.list(viewer(body)).thenApply(JoinMeCalls::listed);
            // ApiJson.string rejects an empty id, so this throws before the endpoint is asked.
            case JOINME_FIND -> endpoint.find(ApiJson.string(body, "id")).thenApply(found -> {
                JsonObject answer = new JsonObject();
                found.ifPresent(joinMe -> answer.add("joinme", JoinMeCodec.encode(joinMe)));
                return answer;
            });
            case JOINME_JOIN -> endpoint.join(ApiJson.uuid(body, "player"), ApiJson.string(body, "id"))
                    .thenApply(result -> single("result", JoinMeCodec.encode(result)));
            // A missing or blank id becomes null, and a creator is parsed only when the key is
            // present, so either filter may be absent. A creator key holding a non-UUID value
            // throws.
            case JOINME_CANCEL -> endpoint.cancel(blankToNull(ApiJson.stringOr(body, "id", "")),
                    body.has("creator") ? ApiJson.uuid(body, "creator") : null).thenApply(cancelled -> {
                JsonObject answer = new JsonObject();
                answer.addProperty("cancelled", cancelled);
                return answer;
            });
            default -> throw new IllegalArgumentException("no JoinMe call");
        };
    }

    private static JoinMeDraft draft(JsonObject body) {
        // A draft that does not decode throws, so check, create and preview never reach the
        // endpoint with a partial draft.
        return JoinMeCodec.draft(body.get("draft")).orElseThrow(() -> new IllegalArgumentException("invalid draft"));
    }

    private static UUID viewer(JsonObject body) {
        // Mirrors list, which leaves the key out for a null viewer.
        return body.has("viewer") ? ApiJson.uuid(body, "viewer") : null;
    }

    private static JsonObject listed(List<JoinMe> joinMes) {
        JsonArray all = new JsonArray();
        joinMes.forEach(joinMe -> all.add(JoinMeCodec.encode(joinMe)));
        // The same trimming as for clan lists: within may drop entries, and truncated is true
        // exactly when the kept array is shorter.
        JsonArray kept = NetworkCalls.within(all, 28000);
        JsonObject answer = new JsonObject();
        answer.add("joinmes", kept);
        answer.addProperty("truncated", kept.size() < all.size());
        return answer;
    }

    private static List<JoinMe> joinMes(JsonElement element) {
        List<JoinMe> found = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            // Entries that do not decode are skipped, and the returned list cannot be modified.
            element.getAsJsonArray().forEach(item -> JoinMeCodec.joinMe(item).ifPresent(found::add));
        }
        return List.copyOf(found);
    }

    private static JsonObject single(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value);
        return answer;
    }

    private static String blankToNull(String value) {
        // For example, "  " and "" both become null.
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * The status a failed call shows: no route or a timeout is unavailable, the proxy's
     * {@link #OFF} message is disabled, anything else failed.
     */
    static JoinMeResult.Status unreachable(Throwable error) {
        // noRoute is asked about the error as received, before any unwrapping.
        if (ProxyLink.noRoute(error)) {
            return JoinMeResult.Status.UNAVAILABLE;
        }
        Throwable cause = error;
        // Nested CompletionExceptions are peeled off, so
        // CompletionException(CompletionException(RemoteCallException(OFF))) still reaches the
        // RemoteCallException and maps to DISABLED.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof RemoteCallException && OFF.equals(cause.getMessage())) {
            return JoinMeResult.Status.DISABLED;
        }
        if (cause instanceof TimeoutException) {
            return JoinMeResult.Status.UNAVAILABLE;
        }
        return JoinMeResult.Status.FAILED;
    }
}
