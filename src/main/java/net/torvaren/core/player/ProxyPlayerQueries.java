/*
 * Relays a player lookup to the proxy through the moderation channel, carried by whichever player
 * is online, and matches replies back by a numeric id. query registers a Pending entry under a
 * fresh id, sends on the main thread and returns a future. answer completes that future when the
 * same carrier replies, and forget fails it when the carrier leaves. Every outcome removes the
 * entry through one completion callback. A timeout sets silentUntil so reachable reports false for
 * the next minute, and any accepted answer clears that silence.
 */
package net.torvaren.core.player;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.moderation.ModerationChannel;
import net.torvaren.shared.player.PlayerWire;

import org.bukkit.entity.Player;

/**
 * Sends player queries to the proxy through an online carrier player. Each query is
 * answered only by its carrier and times out after three seconds; a timeout silences
 * further queries for a minute.
 */
@Singleton
public final class ProxyPlayerQueries {

    private static final long TIMEOUT_MILLIS = 3_000L;
    private static final long SILENCE_MILLIS = 60_000L;

    private final TorvarenCorePlugin plugin;
    private final ModerationChannel channel;

    /**
     * Source of query ids; the first query gets 1.
     */
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds before which reachable reports false. It is volatile because the timeout
     * callback runs on the timer thread while reachable is read on others.
     */
    private volatile long silentUntil;

    @Inject
    public ProxyPlayerQueries(final TorvarenCorePlugin plugin, final ModerationChannel channel) {
        this.plugin = plugin;
        this.channel = channel;
    }

    /** False while a recent timeout silences queries or no player is online to carry one. */
    public boolean reachable() {
        return System.currentTimeMillis() >= this.silentUntil && !this.plugin.getServer().getOnlinePlayers().isEmpty();
    }

    public CompletableFuture<List<PlayerWire.Live>> query(final List<UUID> players, final List<String> names) {
        final int id = this.ids.incrementAndGet();
        final CompletableFuture<List<PlayerWire.Live>> future = new CompletableFuture<>();
        // This callback fires on every outcome (answer, carrier loss, send failure or timeout), so
        // the pending entry is always removed. Only a timeout starts the silence: a timeout at
        // t=10000 keeps reachable false until t=70000.
        future.orTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).whenComplete((done, failure) -> {
            this.pending.remove(id);
            if (failure instanceof TimeoutException) {
                this.silentUntil = System.currentTimeMillis() + SILENCE_MILLIS;
            }
        });

        final JsonObject message = new PlayerWire.Query(id, players, names).toJson();
        final Runnable send = () -> {
            final Iterator<? extends Player> online = this.plugin.getServer().getOnlinePlayers().iterator();
            if (!online.hasNext()) {
                future.completeExceptionally(new IllegalStateException("no player online to carry the query"));
                return;
            }
            final Player carrier = online.next();
            // If the future already timed out while this task waited for the main thread, its
            // removal callback has already run, so registering now would leave an entry that
            // nothing removes.
            if (future.isDone()) {
                return;
            }
            // Registered before sending so that answer can match the reply to this carrier.
            this.pending.put(id, new Pending(carrier.getUniqueId(), future));
            // A timeout may land between the check above and this registration; its removal
            // callback then ran too early, so the entry is removed here instead.
            if (future.isDone()) {
                this.pending.remove(id);
                return;
            }
            try {
                this.channel.sendSocial(carrier, message, "player-query");
            } catch (final RuntimeException failure) {
                future.completeExceptionally(failure);
            }
        };
        // Online players are read and the message is sent on the main thread. Off it, the work
        // waits for a scheduled task, and the three-second clock is already running meanwhile.
        if (this.plugin.getServer().isPrimaryThread()) {
            send.run();
        } else {
            this.plugin.getServer().getScheduler().runTask(this.plugin, send);
        }
        return future;
    }

    public void answer(final Player carrier, final JsonObject answer) {
        final int id = PlayerWire.id(answer);
        final Pending entry = this.pending.get(id);
        // Replies are ignored unless the id is pending and came from the player who carried it.
        // The conditional remove lets only one completion win for a given entry.
        if (entry == null || !entry.carrier().equals(carrier.getUniqueId()) || !this.pending.remove(id, entry)) {
            return;
        }
        // A reply shows the route works, so any silence left by an earlier timeout ends at once.
        this.silentUntil = 0L;
        entry.future().complete(PlayerWire.players(answer));
    }

    /** Fails at once queries the departing carrier still owes rather than waiting out the timeout. */
    public void forget(final UUID carrier) {
        this.pending.values().removeIf(entry -> {
            if (!entry.carrier().equals(carrier)) {
                return false;
            }
            entry.future().completeExceptionally(new IllegalStateException("the carrier left"));
            return true;
        });
    }

    private record Pending(UUID carrier, CompletableFuture<List<PlayerWire.Live>> future) {
    }
}
