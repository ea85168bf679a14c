/*
 * Sends the player's id as an ALTS_FIND call over the link and decodes the alts field of the
 * answer into AltAccount values with ApiJson.list.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.moderation.AltAccount;
import net.torvaren.api.moderation.AltService;

/**
 * Alt account lookups answered by the other side of the proxy link.
 */
public final class RemoteAlts implements AltService {

    private final ProxyLink link;

    public RemoteAlts(ProxyLink link) {
        this.link = link;
    }

    @Override
    public CompletableFuture<List<AltAccount>> alts(UUID player) {
        JsonObject body = new JsonObject();
        // A null player throws NullPointerException at once, before any call is made.
        body.addProperty("player", Objects.requireNonNull(player, "player").toString());
        return link.call(NetworkCalls.Action.ALTS_FIND, body)
                .thenApply(answer -> ApiJson.list(answer.get("alts"), AltAccount.class));
    }
}
