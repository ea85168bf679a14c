/*
 * Implements MaintenanceService by sending each call over a ProxyLink as MAINTENANCE_STATE or
 * MAINTENANCE_SET, then reading "state" or "changed" from the reply. All three setters build their
 * body in set, which differs only by kind and an optional name.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

import net.torvaren.api.admin.MaintenanceService;
import net.torvaren.api.admin.MaintenanceState;

/**
 * Network-wide maintenance, read from and changed on the proxy over the proxy link.
 */
public final class RemoteMaintenance implements MaintenanceService {

    private final ProxyLink link;

    public RemoteMaintenance(final ProxyLink link) {
        this.link = link;
    }

    @Override
    public CompletableFuture<MaintenanceState> state() {
        return link.call(NetworkCalls.Action.MAINTENANCE_STATE, new JsonObject())
                .thenApply($ -> ApiJson.read($.get("state"), MaintenanceState.class));
    }

    @Override
    public CompletableFuture<Boolean> setNetwork(final boolean active, final String actor) {
        // Network maintenance has no name, so the key is left out of the body entirely.
        return set("network", null, active, actor);
    }

    @Override
    public CompletableFuture<Boolean> setServer(final String server, final boolean active, final String actor) {
        // The server name passes through MaintenanceState.name before it is sent.
        return set("server", MaintenanceState.name(server), active, actor);
    }

    @Override
    public CompletableFuture<Boolean> setGroup(final String group, final boolean active, final String actor) {
        return set("group", MaintenanceState.name(group), active, actor);
    }

    private CompletableFuture<Boolean> set(
            final String kind,
            final String name,
            final boolean active,
            final String actor
    ) {
        final JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        if (name != null) {
            body.addProperty("name", name);
        }
        body.addProperty("active", active);
        // A null actor is sent as an empty string, which matches the default the dispatcher
        // applies when the key is absent.
        body.addProperty("actor", actor == null ? "" : actor);
        return link.call(NetworkCalls.Action.MAINTENANCE_SET, body)
                .thenApply($ -> ApiJson.flag($, "changed"));
    }

}
