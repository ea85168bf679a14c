/*
 * Each notice is sent as its own action with the value's JSON tree under one key. The "delivery"
 * name in the reply is then turned back into a Delivery constant.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.admin.Broadcast;
import net.torvaren.api.admin.Delivery;
import net.torvaren.api.admin.NotificationService;
import net.torvaren.api.admin.StaffAlert;
import net.torvaren.api.admin.StaffChat;

/**
 * Sends staff alerts, staff chat and broadcasts to the proxy, answering {@link Delivery#NO_ROUTE}
 * when the link has no route.
 */
public final class RemoteNotifications implements NotificationService {

    private final ProxyLink link;

    public RemoteNotifications(final ProxyLink link) {
        this.link = link;
    }

    @Override
    public CompletableFuture<Delivery> notifyStaff(final StaffAlert alert) {
        // A null argument throws here, synchronously, rather than returning a failed future.
        return send(NetworkCalls.Action.STAFF_ALERT, "alert", Objects.requireNonNull(alert, "alert"));
    }

    @Override
    public CompletableFuture<Delivery> staffChat(final StaffChat message) {
        return send(NetworkCalls.Action.STAFF_CHAT, "chat", Objects.requireNonNull(message, "message"));
    }

    @Override
    public CompletableFuture<Delivery> broadcast(final Broadcast broadcast) {
        return send(NetworkCalls.Action.BROADCAST, "broadcast", Objects.requireNonNull(broadcast, "broadcast"));
    }

    private CompletableFuture<Delivery> send(final NetworkCalls.Action action, final String key, final Object value) {
        final JsonObject body = new JsonObject();
        body.add(key, ApiJson.tree(value));
        final CompletableFuture<Delivery> reached = link.call(action, body)
                .thenApply($ -> Delivery.valueOf(ApiJson.string($, "delivery")));
        // The fallback supplies an already completed NO_ROUTE. ProxyLink.orNoRoute decides when
        // that fallback replaces the call's outcome.
        return ProxyLink.orNoRoute(reached, () -> CompletableFuture.completedFuture(Delivery.NO_ROUTE));
    }

}
