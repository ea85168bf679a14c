/*
 * Sends social requests and queries for players through ModerationChannel, tags each with an
 * increasing id, and tracks it in a map until a matching answer arrives, the timeout fires, or the
 * player quits. Gated requests allow only one in flight per player, using the busy set. hello,
 * perform and query are not gated. receive stores each player's feature set and passes clan
 * display data to ClanMirror, while party and clan sync messages reach the mirrors with "online on
 * this server" as the presence test. The online check and the send always run on the main thread,
 * and onMain moves completion callbacks back there.
 */
package net.torvaren.core.social;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.torvaren.api.social.SocialResult;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.moderation.ModerationChannel;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The backend side of social requests: sends requests and queries through each player's carrier, matches the
 * answers to the waiting futures, and keeps the negotiated feature set per player along with the party and clan
 * mirrors. A player without a negotiated feature set is treated as having no features.
 */
@Singleton
public final class SocialClient implements Listener {

  /**
   * View names written into each request's view field; hello and perform use VIEW_NONE, since they
   * only need a result.
   */
  public static final String VIEW_NONE = "none";
  public static final String VIEW_FRIENDS = "friends";
  public static final String VIEW_REQUESTS = "requests";
  public static final String VIEW_PARTY = "party";
  public static final String VIEW_PARTY_INVITE = "party-invite";
  public static final String VIEW_SETTINGS = "settings";
  public static final String VIEW_CLAN = "clan";

  /**
   * Applies to both requests and queries; on expiry the future fails with a TimeoutException and
   * its map entry is removed.
   */
  private static final long TIMEOUT_SECONDS = 4;
  /**
   * Delay between join and hello, in server ticks.
   */
  private static final long HELLO_DELAY_TICKS = 30;

  /** A second gated social request for a player while one is in flight; it is refused, not sent. */
  public static final class BusyException extends RuntimeException {
    BusyException() {
      // Stack-trace capture and suppression are disabled, making each refusal cheap to create.
      super("a social request is already running", null, false, false);
    }
  }

  /**
   * player is checked against the answering carrier, so another player's response cannot complete
   * this future.
   */
  private record Pending(UUID player, CompletableFuture<SocialView> future) {}

  private record PendingQuery(UUID carrier, CompletableFuture<JsonObject> future) {}

  private final TorvarenCorePlugin plugin;
  private final ModerationChannel channel;
  private final PartyMirror mirror;
  private final ClanMirror clans;
  /**
   * One counter shared by requests and queries keeps ids unique across both maps; the first id is
   * 1, so the 0 that answer uses for a missing id never matches.
   */
  private final AtomicInteger ids = new AtomicInteger();
  private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
  private final Map<Integer, PendingQuery> queries = new ConcurrentHashMap<>();
  /**
   * A player has an entry only after a response, or after a failed hello while online; it is
   * removed on quit.
   */
  private final Map<UUID, SocialView.Features> features = new ConcurrentHashMap<>();
  /**
   * Players with a gated request in flight; added in send and removed when that future completes
   * or the player quits.
   */
  private final Set<UUID> busy = ConcurrentHashMap.newKeySet();

  @Inject
  public SocialClient(
      final TorvarenCorePlugin plugin,
      final ModerationChannel channel,
      final PartyMirror mirror,
      final ClanMirror clans) {
    this.plugin = plugin;
    this.channel = channel;
    this.mirror = mirror;
    this.clans = clans;
  }

  public ClanMirror clans() {
    return this.clans;
  }

  /** Writes one clan setting and returns the answer view. */
  public CompletableFuture<SocialView> clanSetting(
      final Player player, final String key, final String value) {
    // Gated, because request gates every action except hello.
    return this.request(player, "clan-setting", null, key, value, VIEW_CLAN, 0);
  }

  public SocialView.Features features(final Player player) {
    // Unknown players get NONE, so this cannot tell unknown from featureless; known() makes that
    // distinction.
    return this.features.getOrDefault(player.getUniqueId(), SocialView.Features.NONE);
  }

  public boolean known(final Player player) {
    return this.features.containsKey(player.getUniqueId());
  }

  public PartyMirror mirror() {
    return this.mirror;
  }

  /** Requests a page of a view. */
  public CompletableFuture<SocialView> view(final Player player, final String view, final int page) {
    return this.request(player, "view", null, null, null, view, page);
  }

  /** Performs an action on a target and returns the view to show afterwards. */
  public CompletableFuture<SocialView> act(
      final Player player, final String action, final UUID target, final String view, final int page) {
    return this.request(player, action, target, null, null, view, page);
  }

  public CompletableFuture<SocialView> setting(final Player player, final String key, final String value) {
    return this.request(player, "setting", null, key, value, VIEW_SETTINGS, 0);
  }

  /** Writes one party setting, carried as an option rather than as key and value. */
  public CompletableFuture<SocialView> partySetting(
      final Player player, final String key, final String value) {
    final JsonObject options = new JsonObject();
    options.addProperty(key, value);
    // Goes straight to send, so the gating flag is passed as true here.
    return this.send(player, "party-setting", null, null, null, options, VIEW_PARTY, 0, true);
  }

  /** The handshake sent after join; it is not gated, and an unanswered one leaves the player with no features. */
  public CompletableFuture<SocialView> hello(final Player player) {
    return this.request(player, "hello", null, null, null, VIEW_NONE, 0);
  }

  public CompletableFuture<SocialView> request(
      final Player player,
      final String action,
      final UUID target,
      final String key,
      final String value,
      final String view,
      final int page) {
    // hello is the only action request leaves ungated; any other action sent through here can fail
    // with BusyException.
    return this.send(player, action, target, key, value, null, view, page, !"hello".equals(action));
  }

  /**
   * Sends an ungated action and maps the answer to its result; a missing result is a failure and an error
   * means the service is unavailable.
   */
  public CompletableFuture<SocialResult> perform(
      final Player player, final String action, final UUID target, final JsonObject options) {
    // Ungated, so several may run for one player at once. A timeout, a player leaving or a failed
    // send all map to UNAVAILABLE, and a response without a result maps to FAILED.
    return this.send(player, action, target, null, null, options, VIEW_NONE, 0, false)
        .thenApply(view -> view.result() == null ? SocialResult.FAILED : view.result())
        .exceptionally(error -> SocialResult.UNAVAILABLE);
  }

  /**
   * Sends a query through the carrier and completes with the raw answer message.
   */
  public CompletableFuture<JsonObject> query(
      final Player carrier, final String query, final UUID player, final UUID other) {
    final int id = this.ids.incrementAndGet();
    final CompletableFuture<JsonObject> future = new CompletableFuture<>();
    // Registered before sending, so an answer that arrives at once still finds its entry.
    this.queries.put(id, new PendingQuery(carrier.getUniqueId(), future));
    // Runs on answer, timeout, cancellation or delivery failure, so a finished query never stays
    // in the map.
    future
        .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .whenComplete((result, error) -> this.queries.remove(id));

    final JsonObject message = new JsonObject();
    message.addProperty("id", id);
    message.addProperty("query", query);
    message.addProperty("player", player.toString());
    if (other != null) {
      message.addProperty("other", other.toString());
    }
    // Sent with type "social-query"; its answers come back through answer, not receive.
    this.deliver(carrier, message, "social-query", future);
    return future;
  }

  private CompletableFuture<SocialView> send(
      final Player player,
      final String action,
      final UUID target,
      final String key,
      final String value,
      final JsonObject options,
      final String view,
      final int page,
      final boolean gated) {
    // A false add means a gated request is already running; the refusal registers nothing and
    // leaves that request's busy entry alone.
    if (gated && !this.busy.add(player.getUniqueId())) {
      return CompletableFuture.failedFuture(new BusyException());
    }
    final boolean hello = "hello".equals(action);

    final int id = this.ids.incrementAndGet();
    final CompletableFuture<SocialView> future = new CompletableFuture<>();
    this.pending.put(id, new Pending(player.getUniqueId(), future));
    future
        .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .whenComplete(
            (result, error) -> {
              // Pending is cleaned up however the future ends; for gated requests the busy slot is
              // released here too.
              this.pending.remove(id);
              if (gated) {
                this.busy.remove(player.getUniqueId());
              } else if (hello && error != null && player.isOnline()) {
                // putIfAbsent, not put: a real view received earlier must not be overwritten by the failed hello
                this.features.putIfAbsent(player.getUniqueId(), SocialView.Features.NONE);
              }
            });

    final JsonObject message = new JsonObject();
    message.addProperty("id", id);
    message.addProperty("action", action);
    if (target != null) {
      message.addProperty("target", target.toString());
    }
    if (key != null) {
      message.addProperty("key", key);
    }
    if (value != null) {
      message.addProperty("value", value);
    }
    if (options != null) {
      message.add("options", options);
    }
    message.addProperty("view", view);
    // Negative pages are sent as 0.
    message.addProperty("page", Math.max(0, page));
    this.deliver(player, message, "social", future);
    return future;
  }

  private void deliver(
      final Player player,
      final JsonObject message,
      final String type,
      final CompletableFuture<?> future) {
    final Runnable task =
        () -> {
          try {
            // Checked when the task actually runs, which may be a tick later through the
            // scheduler; failing the future here triggers the cleanup registered in send.
            if (!player.isOnline()) {
              future.completeExceptionally(new IllegalStateException("player left"));
              return;
            }
            this.channel.sendSocial(player, message, type);
          } catch (final RuntimeException ex) {
            // A failed send fails the future at once instead of leaving it to time out.
            future.completeExceptionally(ex);
          }
        };
    // the online check and the send always run on the main thread
    if (this.plugin.getServer().isPrimaryThread()) {
      task.run();
    } else {
      this.plugin.getServer().getScheduler().runTask(this.plugin, task);
    }
  }

  /**
   * Runs a completion action back on the server's primary thread.
   */
  public <T> void onMain(
      final CompletableFuture<T> future, final BiConsumer<T, Throwable> action) {
    // The action is always scheduled for a later tick, even when the future completes on the main
    // thread.
    future.whenComplete(
        (result, error) ->
            this.plugin.getServer().getScheduler().runTask(this.plugin, () -> action.accept(result, error)));
  }

  /** A response from the carrier: records its features and clan display, then completes the matching request. */
  public void receive(final Player carrier, final JsonObject message) {
    final SocialView view = SocialView.parse(message);
    // Features are stored even when no pending request matches, such as a late answer after a
    // timeout.
    this.features.put(carrier.getUniqueId(), view.features());
    if (view.clanDisplay() != null) {
      this.clans.display(view.clanDisplay());
    }
    // The future completes only when the answer comes from the same player who sent the request;
    // another player's answer leaves it waiting, and its whenComplete removes the entry.
    Optional.ofNullable(this.pending.get(view.id()))
        .filter(entry -> entry.player().equals(carrier.getUniqueId()))
        .ifPresent(entry -> entry.future().complete(view));
  }

  /** A query answer; it completes the matching query with the whole message. */
  public void answer(final Player carrier, final JsonObject message) {
    // A missing or non-primitive id becomes 0, which no query id ever is.
    final int id =
        message.has("id") && message.get("id").isJsonPrimitive() ? message.get("id").getAsInt() : 0;
    Optional.ofNullable(this.queries.get(id))
        .filter(entry -> entry.carrier().equals(carrier.getUniqueId()))
        .ifPresent(entry -> entry.future().complete(message));
  }

  /** A party-sync message, applied with the players online on this backend. */
  public void party(final JsonObject message) {
    // A member counts as present when the server still finds an online player with that id.
    this.mirror.receive(message, id -> this.plugin.getServer().getPlayer(id) != null);
  }

  public void clan(final JsonObject message) {
    this.clans.receive(message, id -> this.plugin.getServer().getPlayer(id) != null);
  }

  @EventHandler
  public void onJoin(final PlayerJoinEvent event) {
    final Player player = event.getPlayer();
    this.plugin
        .getServer()
        .getScheduler()
        .runTaskLater(
            this.plugin,
            () -> {
              if (player.isOnline()) {
                // Errors are ignored here, because send has already recorded NONE for a failed
                // hello.
                this.hello(player).exceptionally(error -> null);
              }
            },
            HELLO_DELAY_TICKS);
  }

  @EventHandler
  public void onQuit(final PlayerQuitEvent event) {
    final UUID uuid = event.getPlayer().getUniqueId();
    // Dropping features means a player who rejoins stays unknown until the next hello answers.
    this.features.remove(uuid);
    this.busy.remove(uuid);
    this.mirror.forget(uuid, id -> this.plugin.getServer().getPlayer(id) != null);
    this.clans.forget(uuid, id -> this.plugin.getServer().getPlayer(id) != null);
    // cancel the player's outstanding requests instead of letting them wait out the timeout
    this.pending.values().removeIf(entry -> {
      if (entry.player().equals(uuid)) {
        entry.future().cancel(false);
        return true;
      }
      return false;
    });
    // The same applies to queries that the quitting player was carrying.
    this.queries.values().removeIf(entry -> {
      if (entry.carrier().equals(uuid)) {
        entry.future().cancel(false);
        return true;
      }
      return false;
    });
  }
}
