/*
 * Implements the JoinMe service on a game server and leaves storage and network-wide decisions to
 * the proxy through JoinMeCalls. Creation and preview first build a draft on the main thread, and
 * then the proxy's check supplies the terms. afterCheck publishes the create event, charges any
 * fee and asks the proxy to create, refunding the fee when that fails. Arrivals come in over the
 * moderation channel, are delayed by the configured ticks and are placed according to the handler
 * and the settings. start wires up the channel, the events and the face cache, the known map
 * caches JoinMes for fast joins, and stop undoes the wiring.
 */
package net.torvaren.core.joinme;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.joinme.JoinMe;
import net.torvaren.api.joinme.JoinMeArrival;
import net.torvaren.api.joinme.JoinMeArrivedEvent;
import net.torvaren.api.joinme.JoinMeCreateEvent;
import net.torvaren.api.joinme.JoinMeCreatedEvent;
import net.torvaren.api.joinme.JoinMeExpiredEvent;
import net.torvaren.api.joinme.JoinMeHandler;
import net.torvaren.api.joinme.JoinMeJoinEvent;
import net.torvaren.api.joinme.JoinMeOutcome;
import net.torvaren.api.joinme.JoinMePreviewEvent;
import net.torvaren.api.joinme.JoinMeRequest;
import net.torvaren.api.joinme.JoinMeResult;
import net.torvaren.api.joinme.JoinMeScope;
import net.torvaren.api.joinme.JoinMeService;
import net.torvaren.api.joinme.JoinMeSpot;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.player.NetworkPlayer;
import net.torvaren.api.player.PlayerService;
import net.torvaren.api.player.ViewerRules;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.server.NetworkConnector;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.skin.SkinFaceApi;
import net.torvaren.api.vanish.VanishApi;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.moderation.ModerationChannel;
import net.torvaren.core.network.ArrivalTracker;
import net.torvaren.core.remote.PaperProxyLink;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.joinme.ArrivalPlan;
import net.torvaren.shared.joinme.JoinMeCodec;
import net.torvaren.shared.joinme.JoinMeDraft;
import net.torvaren.shared.joinme.JoinMeHandlerRegistry;
import net.torvaren.shared.joinme.JoinMeLook;
import net.torvaren.shared.joinme.JoinMeTerms;
import net.torvaren.shared.network.JoinMeCalls;
import net.torvaren.shared.network.ProxyLink;
import net.torvaren.shared.skin.SkinFaceService;
import net.torvaren.shared.status.SimpleGameStateService;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The backend side of {@link JoinMeService}: it turns a spot into a draft, asks for the terms,
 * publishes {@link JoinMeCreateEvent}, charges the fee and creates the JoinMe, and it places
 * arriving players. The API methods may be called from any thread, server and event work runs on
 * the main thread.
 */
@Singleton
public final class PaperJoinMe implements JoinMeService {

  private final TorvarenCorePlugin plugin;
  private final CoreConfig config;
  private final ServerDirectory directory;
  private final SimpleGameStateService gameState;
  private final EconomyService economy;
  private final EventBus events;
  private final PlayerService players;
  private final ProfileService profiles;
  private final LocaleService locale;
  private final NetworkConnector connector;
  private final ArrivalTracker arrivals;
  private final ModerationChannel channel;
  /**
   * Replaced as a whole by reload; volatile so that callbacks on other threads read the newest
   * settings object.
   */
  private volatile BackendJoinMeSettings settings;
  private final JoinMeCalls calls;
  private final ExecutorService executor;

  private final JoinMeHandlerRegistry handlers = new JoinMeHandlerRegistry();
  /**
   * JoinMes by id. Entries are added from created events, list and find replies and successful
   * creates, and removed by expiry events, cancels and failed finds. An entry can stay after it
   * closes until known() prunes it. The map is concurrent because futures complete on other
   * threads.
   */
  private final Map<String, JoinMe> known = new ConcurrentHashMap<>();
  /**
   * Kept so that stop can unsubscribe every listener that start added.
   */
  private final List<Subscription> subscriptions = new ArrayList<>();

  @Inject
  public PaperJoinMe(
      TorvarenCorePlugin plugin,
      CoreConfig config,
      ServerDirectory directory,
      SimpleGameStateService gameState,
      EconomyService economy,
      EventBus events,
      PlayerService players,
      ProfileService profiles,
      LocaleService locale,
      NetworkConnector connector,
      ArrivalTracker arrivals,
      ModerationChannel channel,
      PaperProxyLink link,
      ExecutorService executor) {
    this.plugin = plugin;
    this.config = config;
    this.directory = directory;
    this.gameState = gameState;
    this.economy = economy;
    this.events = events;
    this.players = players;
    this.profiles = profiles;
    this.locale = locale;
    this.connector = connector;
    this.arrivals = arrivals;
    this.channel = channel;
    // Loaded eagerly from joinme.yml in the plugin's data folder; its problems are only logged
    // once start runs.
    this.settings = BackendJoinMeSettings.load(plugin.getDataFolder().toPath().resolve("joinme.yml"));
    this.calls = new JoinMeCalls(link);
    this.executor = executor;
  }

  public void start() {
    settings.problems().forEach(problem -> plugin.getLogger().warning("joinme.yml: " + problem));

    // From here on, arrival handles incoming JoinMe messages; stop detaches it by passing null.
    channel.handleJoinMe(this::arrival);
    subscriptions.add(
        events.subscribe(
            JoinMeCreatedEvent.class,
            event -> known.put(event.joinMe().id(), event.joinMe())));
    subscriptions.add(
        events.subscribe(
            JoinMeExpiredEvent.class,
            event -> known.remove(event.joinMe().id())));

    // The face cache of JoinMe's markers. Textures come from players online on this server, for
    // anyone else the lookup finds nothing.
    SkinFaceService faces =
        SkinFaceService.create(
            uuid -> sync(() -> Optional.ofNullable(plugin.getServer().getPlayer(uuid))
                .map(PaperJoinMe::textures)
                .filter(value -> !value.isEmpty())),
            executor,
            plugin.getDataFolder().toPath().resolve("skin-faces"),
            settings.faceCache());
    // The lookup goes through sync because the player is read on the main thread, and a player
    // without a textures value yields an empty Optional. Registration keeps the cache reachable
    // through SkinFaceApi until stop.
    SkinFaceApi.register(faces);
  }

  /**
   * Returns the value of the first profile property named textures, or an empty string when the
   * profile has none; both the face cache and a draft's look use it.
   */
  public static String textures(Player player) {
    for (var property : player.getPlayerProfile().getProperties()) {
      if (TEXTURES.equals(property.getName())) {
        return property.getValue();
      }
    }
    return "";
  }

  public static final String TEXTURES = "textures";

  /**
   * Undoes start: it unregisters the face API, detaches the channel handler, drops every event
   * subscription and empties the cache.
   */
  public void stop() {
    SkinFaceApi.unregister();
    channel.handleJoinMe(null);
    subscriptions.forEach(Subscription::unsubscribe);
    subscriptions.clear();
    known.clear();
  }

  public BackendJoinMeSettings settings() {
    return settings;
  }

  /**
   * The fresh settings are loaded and their problems logged before they replace the current
   * object. They are installed even when problems were found, and later reads, such as the arrival
   * delay, use them.
   */
  public void reload() {
    BackendJoinMeSettings fresh =
        BackendJoinMeSettings.load(plugin.getDataFolder().toPath().resolve("joinme.yml"));
    fresh.problems().forEach(problem -> plugin.getLogger().warning("joinme.yml: " + problem));
    settings = fresh;
  }

  /** The open JoinMes this backend knows, closed ones are dropped first. */
  public Collection<JoinMe> known() {
    // removeIf on the values view deletes closed entries from the map itself, each tested against
    // one shared timestamp; the caller gets an unmodifiable copy.
    long now = System.currentTimeMillis();
    known.values().removeIf(joinMe -> !joinMe.open(now));
    return List.copyOf(known.values());
  }

  // API

  @Override
  public CompletableFuture<JoinMeResult> create(JoinMeRequest request) {
    // Drafting runs on the main thread with preview off, and a refusal from it ends the chain at
    // once. Otherwise the proxy's check returns the terms that afterCheck acts on. Any exception
    // along the way is logged and becomes FAILED.
    return sync(() -> draft(request, false))
        .thenCompose(
            prepared -> {
              if (prepared.refusal() != null) {
                return CompletableFuture.completedFuture(JoinMeResult.of(prepared.refusal()));
              }
              return calls
                  .check(prepared.draft())
                  .thenCompose(terms -> afterCheck(prepared.draft(), terms));
            })
        .exceptionally(
            error -> {
              plugin.getLogger().log(Level.WARNING, "Could not create a JoinMe for " + request.creator(), error);
              return JoinMeResult.of(JoinMeResult.Status.FAILED);
            });
  }

  @Override
  public CompletableFuture<JoinMeResult> preview(JoinMeRequest request) {
    // A preview ignores the cooldown and the cost, and the draft skips the vanish and handler checks.
    JoinMeRequest free = request.ignoringCooldown().withoutCost();
    // Drafting with preview on skips the vanish check and the handler's allows. The proxy's
    // preview call answers instead of check, so no create event is published and nothing is
    // charged.
    return sync(() -> draft(free, true))
        .thenCompose(
            prepared -> {
              if (prepared.refusal() != null) {
                return CompletableFuture.completedFuture(JoinMeResult.of(prepared.refusal()));
              }
              return calls.preview(prepared.draft());
            })
        .exceptionally(
            error -> {
              plugin.getLogger()
                  .log(Level.WARNING, "Could not preview a JoinMe for " + request.creator(), error);
              return JoinMeResult.of(JoinMeResult.Status.FAILED);
            });
  }

  @Override
  public CompletableFuture<List<JoinMe>> active() {
    // Both list calls go through remember, so every JoinMe returned refreshes the cache.
    return calls.list(null).thenApply(this::remember);
  }

  @Override
  public CompletableFuture<List<JoinMe>> visibleTo(UUID viewer) {
    return calls.list(viewer).thenApply(this::remember);
  }

  @Override
  public CompletableFuture<Optional<JoinMe>> find(String id) {
    return calls
        .find(id)
        .thenApply(
            found -> {
              // A hit refreshes the cache and a miss drops the stale entry. The null test matters
              // because ConcurrentHashMap rejects null keys.
              found.ifPresentOrElse(
                  joinMe -> known.put(joinMe.id(), joinMe),
                  () -> {
                    if (id != null) {
                      known.remove(id);
                    }
                  });
              return found;
            });
  }

  @Override
  public CompletableFuture<JoinMeResult> join(UUID player, String id) {
    // Ids that the codec rejects answer NOT_FOUND without contacting the proxy.
    if (!JoinMeCodec.validId(id)) {
      return CompletableFuture.completedFuture(JoinMeResult.of(JoinMeResult.Status.NOT_FOUND));
    }
    // A cached JoinMe spares the lookup round trip.
    JoinMe cached = known.get(id);
    // The cached entry is not tested for being open, so a closed one still goes through the join
    // event and the proxy's join call.
    CompletableFuture<Optional<JoinMe>> lookup =
        cached != null ? CompletableFuture.completedFuture(Optional.of(cached)) : find(id);
    // Failures of the lookup, the event or the proxy join are not logged. They map to UNAVAILABLE
    // when the proxy has no route and to FAILED otherwise.
    return lookup
        .thenCompose(
            found -> {
              if (found.isEmpty()) {
                return CompletableFuture.completedFuture(JoinMeResult.of(JoinMeResult.Status.NOT_FOUND));
              }
              JoinMe joinMe = found.get();
              // The join event is published on the main thread. If a listener cancels it, the
              // result is CANCELLED carrying the JoinMe, and the proxy is never asked.
              return sync(
                      () -> {
                        JoinMeJoinEvent event = new JoinMeJoinEvent(player, joinMe);
                        events.publish(event);
                        return event.isCancelled();
                      })
                  .thenCompose(
                      cancelled ->
                          cancelled
                              ? CompletableFuture.completedFuture(
                                  JoinMeResult.of(JoinMeResult.Status.CANCELLED, joinMe))
                              : calls.join(player, id));
            })
        .exceptionally(error -> JoinMeResult.of(unreachable(error)));
  }

  @Override
  public CompletableFuture<Boolean> cancel(String id) {
    // whenComplete runs on success and on failure alike, so the id leaves the cache even when the
    // proxy call fails; the outcome itself passes through unchanged.
    return calls.cancel(id, null).whenComplete((done, error) -> {
      if (id != null) {
        known.remove(id);
      }
    });
  }

  @Override
  public CompletableFuture<Boolean> cancelFor(UUID creator) {
    // Every cached JoinMe of this creator is dropped, whatever the proxy answers.
    return calls
        .cancel(null, creator)
        .whenComplete((done, error) -> known.values().removeIf(joinMe -> joinMe.creator().equals(creator)));
  }

  @Override
  public Subscription registerHandler(JoinMeScope scope, JoinMeHandler handler) {
    return handlers.register(scope, handler);
  }

  @Override
  public List<JoinMeHandler> handlers() {
    return handlers.handlers();
  }

  // Drafting, runs on the main thread because of the spot and the event

  private record Prepared(JoinMeDraft draft, JoinMeResult.Status refusal) {}

  /**
   * Checks run in the order offline, vanished, refused by the handler; the last two run only
   * outside a preview. Placeholders are layered so that later ones overwrite earlier ones: first
   * the server counts, then the handler's, then the request's. This method must run on the main
   * thread, which sync arranges.
   */
  private Prepared draft(JoinMeRequest request, boolean preview) {
    Player player = plugin.getServer().getPlayer(request.creator());
    if (player == null) {
      return new Prepared(null, JoinMeResult.Status.OFFLINE);
    }
    // Without a vanish service, the player counts as visible.
    if (!preview
        && VanishApi.service()
            .map(vanish -> vanish.vanished(player.getUniqueId()))
            .orElse(false)) {
      return new Prepared(null, JoinMeResult.Status.VANISHED);
    }

    JoinMeSpot spot = spot(player.getUniqueId(), player.getWorld().getName());
    Optional<JoinMeHandler> handler = handlers.select(spot);

    Map<Integer, String> lines = new TreeMap<>();
    Map<String, String> values = new LinkedHashMap<>();
    // The counts are stored as strings: all players on this server, its player limit and the
    // players in the creator's world.
    values.put("players", Integer.toString(plugin.getServer().getOnlinePlayers().size()));
    values.put("max_players", Integer.toString(plugin.getServer().getMaxPlayers()));
    values.put("world_players", Integer.toString(player.getWorld().getPlayers().size()));

    // A throwing handler is logged and drafting carries on. If allows throws, the JoinMe is not
    // refused, and if lines throws, the placeholders already added stay.
    if (handler.isPresent()) {
      try {
        if (!preview && !handler.get().allows(spot)) {
          return new Prepared(null, JoinMeResult.Status.REFUSED);
        }
        values.putAll(handler.get().placeholders(spot));
        lines.putAll(handler.get().lines(spot));
      } catch (RuntimeException e) {
        plugin.getLogger().log(Level.WARNING, "JoinMe handler " + handler.get().id() + " failed", e);
      }
    }
    // The request comes last, a caller has to win over a handler for what he sent explicitly
    values.putAll(request.placeholders());

    // The network player service supplies the name that others see; the Bukkit name is used when
    // the player is not known there.
    String shown =
        players.online(player.getUniqueId()).map(NetworkPlayer::shownName).orElse(player.getName());
    // An absent handler is recorded as the empty id.
    JoinMeDraft draft = JoinMeDraft.of(spot, request)
        .withShownName(shown)
        .withHandler(handler.map(JoinMeHandler::id).orElse(""), settings.sameWorld())
        .withPlaceholders(values)
        .withLook(new JoinMeLook(textures(player), lines));

    if (preview) {
      // Listeners may change the placeholders and lines of the preview
      JoinMePreviewEvent event =
          new JoinMePreviewEvent(spot, draft.placeholders(), draft.look().lines());
      events.publish(event);
      // The listeners' results replace the draft's values, and the lines are copied into a TreeMap
      // so they stay ordered by number.
      draft =
          draft
              .withPlaceholders(event.placeholders())
              .withLook(draft.look().withLines(new TreeMap<>(event.lines())));
    }
    return new Prepared(draft, null);
  }

  /**
   * Terms that disallow creation return their own refusal. Otherwise the create event is published
   * on the main thread, where listeners may change the placeholders, lines, lifetime, join limit
   * and audience. The finished draft is then built from the event, not from the terms.
   */
  private CompletableFuture<JoinMeResult> afterCheck(JoinMeDraft draft, JoinMeTerms terms) {
    if (!terms.allowed()) {
      return CompletableFuture.completedFuture(terms.refusal());
    }
    return sync(
            () -> {
              // The lifetime has a floor of one second: terms of 0 or 250 ms become 1000 ms, while
              // 90000 ms stays as it is.
              JoinMeCreateEvent event =
                  new JoinMeCreateEvent(
                      draft.spot(),
                      draft.placeholders(),
                      draft.look().lines(),
                      Duration.ofMillis(Math.max(1000L, terms.lifetimeMillis())),
                      terms.maxJoins(),
                      terms.audience());
              events.publish(event);
              return event;
            })
        .thenCompose(
            event -> {
              if (event.isCancelled()) {
                return CompletableFuture.completedFuture(JoinMeResult.of(JoinMeResult.Status.CANCELLED));
              }

              JoinMeDraft finished =
                  draft
                      .withPlaceholders(event.placeholders())
                      .withTerms(event.lifetime().toMillis(), event.maxJoins(), event.audience())
                      .withLook(draft.look().withLines(new TreeMap<>(event.lines())));

              // A currency is only looked up for paid terms with the economy enabled. A disabled
              // economy makes the JoinMe free silently, and an unknown currency makes it free with
              // a warning.
              Optional<Currency> currency =
                  terms.paid() && economy.enabled() ? economy.currency(terms.currency()) : Optional.empty();
              if (terms.paid() && economy.enabled() && currency.isEmpty()) {
                plugin
                    .getLogger()
                    .warning(
                        "JoinMe costs "
                            + terms.currency()
                            + ", which is no currency of economy.currencies, it stays free");
              }
              if (currency.isEmpty()) {
                return calls.create(finished);
              }

              UUID creator = draft.spot().creator();
              // The fee is withdrawn before the proxy creates anything. A failed withdrawal
              // returns NOT_ENOUGH_MONEY for insufficient funds and FAILED for any other reason,
              // and nothing is created.
              return economy
                  .withdraw(creator, currency.get(), terms.cost())
                  .thenCompose(
                      paid -> {
                        if (!paid.success()) {
                          return CompletableFuture.completedFuture(
                              JoinMeResult.of(
                                  paid.failureReason() == EconomyResult.FailureReason.INSUFFICIENT_FUNDS
                                      ? JoinMeResult.Status.NOT_ENOUGH_MONEY
                                      : JoinMeResult.Status.FAILED));
                        }
                        return calls
                            .create(finished)
                            .thenCompose(
                                result -> {
                                  if (result.success()) {
                                    return CompletableFuture.completedFuture(result);
                                  }
                                  // The creation failed after the charge, so the cost is refunded.
                                  return economy
                                      .deposit(creator, currency.get(), terms.cost())
                                      .handle(
                                          (refund, error) -> {
                                            // handle also catches an exception from the deposit.
                                            // Either way, a failed refund is only logged and the
                                            // creation's own result is returned.
                                            if (error != null || !refund.success()) {
                                              plugin
                                                  .getLogger()
                                                  .warning(
                                                      "Could not give "
                                                          + terms.cost()
                                                          + " "
                                                          + terms.currency()
                                                          + " back to "
                                                          + creator
                                                          + " after a refused JoinMe");
                                            }
                                            return result;
                                          });
                                });
                      });
            })
        .thenApply(
            result -> {
              // Any JoinMe the result carries enters the cache, for free and paid creations alike.
              result.joinMe().ifPresent(joinMe -> known.put(joinMe.id(), joinMe));
              return result;
            });
  }

  // Arrivals

  private void arrival(Player carrier, JsonObject message) {
    // A message whose joinme field does not decode is dropped silently. The party flag counts only
    // when it is present, a primitive and true.
    Optional<JoinMe> joinMe = JoinMeCodec.joinMe(message.get("joinme"));
    if (joinMe.isEmpty()) {
      return;
    }
    JsonElement partyFlag = message.get("party");
    boolean party = partyFlag != null && partyFlag.isJsonPrimitive() && partyFlag.getAsBoolean();

    // Only the UUID is captured, so after settings.delayTicks() the task looks the player up again
    // and does nothing if they have left.
    UUID uuid = carrier.getUniqueId();
    plugin
        .getServer()
        .getScheduler()
        .runTaskLater(
            plugin,
            () -> {
              Player player = plugin.getServer().getPlayer(uuid);
              if (player != null) {
                place(player, joinMe.get(), party);
              }
            },
            settings.delayTicks());
  }

  /**
   * The creator's current world wins over the stored one: with the creator online in "arena" and
   * "lobby" stored, current carries "arena". When neither world exists here, the JoinMe stays as
   * it was and world is null.
   */
  private void place(Player player, JoinMe joinMe, boolean party) {
    // Prefer the creator's current world, fall back to the world stored in the JoinMe.
    Player creator = plugin.getServer().getPlayer(joinMe.creator());
    World world =
        creator != null ? creator.getWorld() : plugin.getServer().getWorld(joinMe.world());
    JoinMe current = world == null ? joinMe : joinMe.withWorld(world.getName());

    JoinMeSpot spot = spot(joinMe.creator(), current.world());
    // ArrivalPlan.decide gets the handler call as a supplier, together with whether a handler
    // exists, the settings and what is known about the world and the creator, and it returns the
    // placement.
    Optional<JoinMeHandler> handler = handlers.forArrival(current, spot);
    JoinMeArrival arrival = new JoinMeArrival(player.getUniqueId(), current, party);
    JoinMeArrivedEvent.Placement placement =
        ArrivalPlan.decide(
            handler.isPresent(),
            () -> arrive(handler.orElseThrow(), arrival),
            settings.sameWorld(),
            settings.position(),
            world != null,
            creator != null && world != null && creator.getWorld().equals(world));

    switch (placement) {
      // NEAR_CREATOR teleports to the creator, and WORLD_SPAWN teleports only when the player is
      // in another world. REFUSED informs the player and may send them back, and any other
      // placement leaves the player where they are.
      case NEAR_CREATOR -> player.teleportAsync(creator.getLocation());
      case WORLD_SPAWN -> {
        if (!player.getWorld().equals(world)) {
          Location spawn = world.getSpawnLocation();
          player.teleportAsync(spawn);
        }
      }
      case REFUSED -> refused(player);
      default -> {}
    }

    // Refused arrivals get no arrival message, and the setting can turn the message off for all
    // the others.
    if (placement != JoinMeArrivedEvent.Placement.REFUSED && settings.arrivalMessage()) {
      Locale target = PlayerLocales.of(player, profiles);
      // The message goes only to this player, so the name follows their own view rules.
      boolean revealed =
          ViewerRules.revealsRealName(
              player.getUniqueId(), joinMe.creator(), player.hasPermission("torvaren.nick.realname"));
      player.sendMessage(
          locale.render(
              party ? "joinme.arrived-party" : "joinme.arrived",
              target,
              Placeholder.unparsed("creator", current.name(revealed)),
              Placeholder.unparsed("server", current.server()),
              Placeholder.unparsed("world", current.world())));
    }

    // Published for every placement, refused included, with an empty handler id when no handler
    // took part.
    events.publish(
        new JoinMeArrivedEvent(
            player.getUniqueId(),
            current,
            placement,
            handler.map(JoinMeHandler::id).orElse(""),
            party));
  }

  /**
   * A handler exception is logged and turns into FALLBACK for ArrivalPlan to act on.
   */
  private JoinMeOutcome arrive(JoinMeHandler handler, JoinMeArrival arrival) {
    try {
      return handler.arrive(arrival);
    } catch (RuntimeException e) {
      plugin.getLogger().log(Level.WARNING, "JoinMe handler " + handler.id() + " failed for " + arrival.player(), e);
      return JoinMeOutcome.FALLBACK;
    }
  }

  /**
   * With sendBackWhenRefused set, the player is connected back to the server that the arrival
   * tracker recorded, if it has one.
   */
  private void refused(Player player) {
    player.sendMessage(locale.render("joinme.arrival-refused", PlayerLocales.of(player, profiles)));
    if (settings.sendBackWhenRefused()) {
      arrivals.previousServer(player).ifPresent(previous -> connector.connect(player.getUniqueId(), previous));
    }
  }

  /**
   * The group comes from this server's directory entry, or is "default" when the server is not
   * listed; the game state is read at call time.
   */
  private JoinMeSpot spot(UUID creator, String world) {
    String group = directory.byName(config.serverId()).map(NetworkServer::group).orElse("default");
    return new JoinMeSpot(creator, config.serverId(), group, world, gameState.state());
  }

  /**
   * Adds each JoinMe to the cache and hands the same list on unchanged.
   */
  private List<JoinMe> remember(List<JoinMe> joinMes) {
    joinMes.forEach(joinMe -> known.put(joinMe.id(), joinMe));
    return joinMes;
  }

  // Runs the task on the main thread, directly when already there.

  private <T> CompletableFuture<T> sync(Supplier<T> task) {
    // On the main thread the task runs inline, so the future is already complete on return;
    // elsewhere it is scheduled for the next tick. A RuntimeException from the task or from
    // scheduling completes the future exceptionally.
    CompletableFuture<T> result = new CompletableFuture<>();
    Runnable run =
        () -> {
          try {
            result.complete(task.get());
          } catch (RuntimeException e) {
            result.completeExceptionally(e);
          }
        };
    if (plugin.getServer().isPrimaryThread()) {
      run.run();
    } else {
      try {
        plugin.getServer().getScheduler().runTask(plugin, run);
      } catch (RuntimeException e) {
        result.completeExceptionally(e);
      }
    }
    return result;
  }

  /**
   * No route to the proxy becomes UNAVAILABLE, and every other error becomes FAILED.
   */
  private static JoinMeResult.Status unreachable(Throwable error) {
    return ProxyLink.noRoute(error) ? JoinMeResult.Status.UNAVAILABLE : JoinMeResult.Status.FAILED;
  }
}
