/*
 * Carries request and answer calls from this server to the proxy. call and callAs both go through
 * send, which moves to the main thread and hands off to route. route picks a carrier from the
 * online players, or the message bus when Redis is enabled, opens a ticket in the shared pending
 * table keyed by the carrier's id or by bus, and sends the request. Answers arrive through answer
 * (plugin channel) or busAnswer (message bus) and complete the ticket under the same key, while
 * onQuit drops the tickets of a carrier who left. start has to run first so that answers are read
 * at all.
 */
package net.torvaren.core.remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.event.EventBus;
import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.messaging.NetworkMessage;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.moderation.ModerationChannel;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.network.NetworkCalls;
import net.torvaren.shared.network.NetworkEvents;
import net.torvaren.shared.network.NoRouteException;
import net.torvaren.shared.network.PendingCalls;
import net.torvaren.shared.network.ProxyLink;
import net.torvaren.shared.network.Route;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The Paper {@link ProxyLink}. A {@link PendingCalls} table awaits every call:
 * requests travel through the plugin message channel of an online player or,
 * when the route has no player and Redis is enabled, over the message bus.
 */
@Singleton
public final class PaperProxyLink implements ProxyLink, Listener {

    /**
     * Timeout in milliseconds handed to the pending table, so five seconds.
     */
    private static final long TIMEOUT_MILLIS = 5_000L;

    private final TorvarenCorePlugin plugin;
    private final ModerationChannel channel;
    private final MessageBus bus;
    private final EventBus events;
    private final CoreConfig config;
    /**
     * Shared by the sending side, both answer handlers and onQuit. Its keys are carrier UUID
     * strings or the literal bus.
     */
    private final PendingCalls pending = new PendingCalls(TIMEOUT_MILLIS);

    @Inject
    public PaperProxyLink(TorvarenCorePlugin plugin, ModerationChannel channel, MessageBus bus,
            EventBus events, CoreConfig config) {
        this.plugin = plugin;
        this.channel = channel;
        this.bus = bus;
        this.events = events;
        this.config = config;
    }

    /** Starts reading answers and the proxy's event forwards. */
    public void start() {
        // Answers and forwarded events from the proxy both arrive over the moderation channel.
        channel.handleRemote(this::answer, this::event);
        // The bus is only read when Redis is enabled, the same flag route passes to Route.prefer.
        if (config.redisEnabled()) {
            bus.subscribe("torvaren:network-answer", this::busAnswer);
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public CompletableFuture<JsonObject> call(NetworkCalls.Action action, JsonObject body, UUID avoid) {
        // avoid names a player who should not carry the call, and no carrier is preferred.
        return send(action, body, null, avoid);
    }

    @Override
    public CompletableFuture<JsonObject> callAs(UUID carrier, NetworkCalls.Action action, JsonObject body) {
        // Here the given player is preferred as carrier and none is avoided.
        return send(action, body, carrier, null);
    }

    private CompletableFuture<JsonObject> send(NetworkCalls.Action action, JsonObject body, UUID preferred, UUID avoid) {
        // A separate future is returned at once, so the caller gets the same kind of result
        // whether the work runs now or on a later tick.
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        Runnable send = () -> {
            try {
                route(action, body, preferred, avoid).whenComplete((answer, error) -> {
                    if (error != null) {
                        result.completeExceptionally(error);
                    } else {
                        result.complete(answer);
                    }
                });
            } catch (RuntimeException error) {
                // An exception thrown while routing fails the returned future instead of escaping
                // to the caller or the scheduler.
                result.completeExceptionally(error);
            }
        };
        // The call is routed and sent on the main thread.
        if (plugin.getServer().isPrimaryThread()) {
            send.run();
        } else {
            try {
                plugin.getServer().getScheduler().runTask(plugin, send);
            } catch (RuntimeException error) {
                // runTask can throw, for example once the plugin is disabled, and the future fails
                // then.
                result.completeExceptionally(error);
            }
        }
        return result;
    }

    private CompletableFuture<JsonObject> route(
            NetworkCalls.Action action, JsonObject body, UUID preferred, UUID avoid) {
        // The online list is taken fresh on every call, so a player who left since an earlier call
        // is not offered to Route.
        List<UUID> online = plugin.getServer().getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .toList();
        Route route = Route.prefer(online, preferred, avoid, config.redisEnabled());
        // When Route finds nowhere to send, the call fails at once without opening a ticket.
        if (!route.reachable()) {
            return CompletableFuture.failedFuture(new NoRouteException());
        }
        // No player in the route means the bus. A player id that getPlayer can no longer find also
        // ends up with a null carrier, and so on the bus key and the bus.
        Player carrier = route.player().map(plugin.getServer()::getPlayer).orElse(null);
        // The key ties the call to its carrier, so onQuit can forget it and answer completes it
        // under that carrier's id.
        PendingCalls.Ticket ticket = pending.open(carrier == null ? "bus" : carrier.getUniqueId().toString());
        JsonObject message = NetworkCalls.request(ticket.id(), action, body);
        // A request that NetworkCalls.fits rejects is not sent. Its ticket is failed, and the
        // already failed future is returned below.
        if (!NetworkCalls.fits(message)) {
            pending.fail(ticket.id(), new IllegalArgumentException("the request is too large"));
        } else if (carrier != null) {
            channel.sendSocial(carrier, message, "network-request");
        } else {
            bus.publish("torvaren:network", message.toString());
        }
        return ticket.future();
    }

    private void answer(Player carrier, JsonObject message) {
        // Completes under the id of the player who delivered the answer, matching the key route
        // opened the ticket with. Messages that parseAnswer rejects are ignored.
        NetworkCalls.parseAnswer(message).ifPresent(answer -> pending.complete(carrier.getUniqueId().toString(), answer));
    }

    private void busAnswer(NetworkMessage message) {
        try {
            JsonObject payload = JsonParser.parseString(message.payloadJson()).getAsJsonObject();
            // Bus answers reach every subscribed server, so only those whose to field equals this
            // server id are used.
            if (!config.serverId().equals(NetworkCalls.text(payload.get("to")))) {
                return;
            }
            // Bus answers complete under the shared bus key.
            NetworkCalls.parseAnswer(payload).ifPresent(answer -> pending.complete("bus", answer));
        } catch (RuntimeException error) {
            // Bad JSON or a payload that is not an object is logged and dropped rather than thrown
            // back to the bus.
            plugin.getLogger().warning("Ignoring malformed network answer: " + error.getMessage());
        }
    }

    private void event(JsonObject message) {
        // Forwards that NetworkEvents.decode turns into an event are published on the local event
        // bus, and the rest are dropped.
        NetworkEvents.decode(message).ifPresent(events::publish);
    }

    /** Drops the pending calls carried by the player who left. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only player-carried calls are keyed by a UUID string, so calls sent over the bus are not
        // affected by a quit.
        pending.forget(event.getPlayer().getUniqueId().toString());
    }
}
