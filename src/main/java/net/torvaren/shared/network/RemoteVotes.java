/*
 * Implements the vote service by sending each operation to the proxy as a JSON call and reading
 * the named field of the answer into API objects. Casting by name and casting by player id share
 * one send path. Stats and pending share a helper that builds a body holding only the player id.
 * Claiming is the only multi-step flow: it issues claim calls one after another, each waiting for
 * the previous answer, and adds the votes to one list until a stop condition is met.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.reward.Vote;
import net.torvaren.api.reward.VoteService;
import net.torvaren.api.reward.VoteSite;
import net.torvaren.api.reward.VoteStats;

/**
 * A vote service forwarding every call over the proxy link.
 *
 * <p>Claims are drained in chunks of at most ten votes per call.
 */
public final class RemoteVotes implements VoteService
{
    /** Upper bound on claim rounds per {@link #claim} call. */
    private static final int MAX_ROUNDS = 50;

    private final ProxyLink link;

    public RemoteVotes(ProxyLink link)
    {
        this.link = link;
    }

    @Override
    public CompletableFuture<List<VoteSite>> sites()
    {
        return this.link.call(NetworkCalls.Action.VOTE_SITES, new JsonObject())
            .thenApply(answer -> ApiJson.list(answer.get("sites"), VoteSite.class));
    }

    @Override
    public CompletableFuture<Vote> vote(String name, String service)
    {
        // A null or blank name fails the returned future instead of throwing, so the error reaches
        // callers through the future; a null player in the other overload throws at once.
        if (name == null || name.isBlank())
        {
            return CompletableFuture.failedFuture(
                new IllegalArgumentException("a vote needs a player name"));
        }

        JsonObject body = new JsonObject();
        body.addProperty("name", name.strip());
        body.addProperty("service", service == null ? "" : service);

        return this.cast(body);
    }

    @Override
    public CompletableFuture<Vote> vote(UUID player, String service)
    {
        JsonObject body = new JsonObject();
        body.addProperty("player", Objects.requireNonNull(player, "player").toString());
        body.addProperty("service", service == null ? "" : service);

        return this.cast(body);
    }

    @Override
    public CompletableFuture<VoteStats> stats(UUID player)
    {
        return this.link.call(NetworkCalls.Action.VOTE_STATS, player(player))
            .thenApply(answer -> ApiJson.read(answer.get("stats"), VoteStats.class));
    }

    @Override
    public CompletableFuture<List<Vote>> pending(UUID player)
    {
        return this.link.call(NetworkCalls.Action.VOTE_PENDING, player(player))
            .thenApply(answer -> ApiJson.list(answer.get("votes"), Vote.class));
    }

    @Override
    public CompletableFuture<List<Vote>> claim(UUID player, String name, int limit)
    {
        Objects.requireNonNull(player, "player");

        // A negative limit is clamped to zero, so the first round returns an empty list without
        // making any call.
        return this.round(player, name == null ? "" : name, Math.max(0, limit),
            new ArrayList<>(), 0);
    }

    /**
     * Claims in chunks of at most ten votes per call until the limit is reached,
     * a round comes back empty or flagged as truncated, or the round cap is hit.
     */
    private CompletableFuture<List<Vote>> round(UUID player, String name, int limit,
        List<Vote> gathered, int rounds)
    {
        // Each round asks for at most what is still missing: with limit 25 the chunks are 10, 10
        // and 5, and then 0 ends the loop. With the 50-round cap, one claim gathers at most 500
        // votes when the proxy keeps to the chunk size.
        int chunk = Math.min(10, limit - gathered.size());
        if (chunk <= 0 || rounds >= MAX_ROUNDS)
        {
            return CompletableFuture.completedFuture(List.copyOf(gathered));
        }

        JsonObject body = player(player);
        body.addProperty("name", name);
        body.addProperty("limit", chunk);

        return this.link.call(NetworkCalls.Action.VOTE_CLAIM, body)
            .thenCompose(answer ->
            {
                List<Vote> drained = ApiJson.list(answer.get("votes"), Vote.class);
                // Every round gets the same mutable list. Rounds run strictly in sequence through
                // thenCompose, so only one stage appends at a time, and the caller only ever gets
                // an immutable copy.
                gathered.addAll(drained);

                boolean more = !drained.isEmpty()
                    && !truncated(answer);

                if (!more)
                {
                    return CompletableFuture.completedFuture(List.copyOf(gathered));
                }

                return this.round(player, name, limit, gathered, rounds + 1);
            });
    }

    private CompletableFuture<Vote> cast(JsonObject body)
    {
        return this.link.call(NetworkCalls.Action.VOTE_CAST, body)
            .thenApply(answer -> ApiJson.read(answer.get("vote"), Vote.class));
    }

    private static boolean truncated(JsonObject answer)
    {
        JsonElement value = answer.get("truncated");

        // Only a JSON primitive counts. Gson returns a boolean value as is and parses a string
        // such as "true", while an absent, JSON null or object value means not truncated.
        return value != null
            && value.isJsonPrimitive()
            && value.getAsBoolean();
    }

    private static JsonObject player(UUID player)
    {
        JsonObject body = new JsonObject();
        body.addProperty("player", Objects.requireNonNull(player, "player").toString());

        return body;
    }
}
