/*
 * Keeps a per-server ServerStatus view built from two sources: heartbeats received on the bus, and
 * live status pings. The constructor subscribes to the channel, so every decoded heartbeat reaches
 * accept, which stores it with its receipt time. refresh runs probe for each directory server on
 * the executor and writes the outcome into statuses. statuses() and status() only read that cache,
 * so every server reports offline until a refresh has stored something for it. All three maps are
 * keyed by lowercased name, which is how heartbeat ids are matched to directory entries.
 */
package net.torvaren.shared.status;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.server.GameState;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerStatus;
import net.torvaren.api.server.ServerStatusService;

/**
 * Aggregates server statuses across the network.
 *
 * <p>Nodes publish a {@link Heartbeat} on the {@link #CHANNEL} channel; every
 * instance of this service records the heartbeats it receives.
 *
 * <p>A heartbeat counts as fresh while it was received within
 * {@link #HEARTBEAT_TTL}. {@link #refresh()} pings every known server
 * ({@link MinecraftPinger#ping}) in parallel on the executor and combines the
 * ping result with a fresh heartbeat into a {@link ServerStatus}.
 *
 * <p>Thread-safe; network I/O happens on {@link #executor}.
 */
public final class NetworkStatusService implements ServerStatusService {

  /** The bus channel the heartbeats travel on. */
  public static final String CHANNEL = "torvaren:heartbeat";

  /** How long a received heartbeat counts as fresh. */
  static final Duration HEARTBEAT_TTL = Duration.ofSeconds(20);

  private static final Duration PING_TIMEOUT = Duration.ofSeconds(2);
  private static final Logger LOGGER = Logger.getLogger(
      NetworkStatusService.class.getName());

  private final ServerDirectory directory;
  private final MessageBus bus;
  private final Executor executor;
  private final Clock clock;
  private final Pinger pinger;
  private final Gson gson = new Gson();
  private final Map<String, Heartbeat> heartbeats = new ConcurrentHashMap<>();
  /**
   * The receipt time comes from the injected clock in accept, not from the heartbeat's own sentAt,
   * so freshness does not depend on the sender's clock.
   */
  private final Map<String, Instant> heartbeatReceived = new ConcurrentHashMap<>();
  /**
   * Lookups go through the directory, so entries for servers no longer listed there are never
   * returned.
   */
  private final Map<String, ServerStatus> statuses = new ConcurrentHashMap<>();

  /**
   * Test seam: lets tests substitute the network ping, including simulated
   * failures. By default {@link MinecraftPinger#ping} is used.
   */
  @FunctionalInterface
  public interface Pinger {
    /**
     * Pings a server's status port (see {@link MinecraftPinger#ping}).
     *
     * @throws Exception on any reachability or protocol failure
     */
    MinecraftPinger.Result ping(String host, int port, Duration timeout) throws Exception;
  }

  /**
   * Creates the service and subscribes to the heartbeat channel on the bus.
   *
   * @param directory the known servers
   * @param bus       message bus carrying the heartbeats
   * @param executor  runs the pings
   */
  public NetworkStatusService(
      ServerDirectory directory, MessageBus bus, Executor executor) {
    this(directory, bus, executor, Clock.systemUTC(), MinecraftPinger::ping);
  }

  /** Test-friendly variant with an injectable clock and pinger. */
  public NetworkStatusService(
      ServerDirectory directory,
      MessageBus bus,
      Executor executor,
      Clock clock,
      Pinger pinger) {
    this.directory = directory;
    this.bus = bus;
    this.executor = executor;
    this.clock = clock;
    this.pinger = pinger;

    bus.subscribe(CHANNEL, message -> {
      try {
        // A JSON null payload decodes to null and is dropped by accept. Only JsonParseException is
        // caught, so other failures propagate out of the handler.
        accept(gson.fromJson(message.payloadJson(), Heartbeat.class));
      } catch (JsonParseException malformed) {
        LOGGER.log(Level.FINE, "Ignoring malformed heartbeat", malformed);
      }
    });
  }

  /**
   * Publishes this node's own heartbeat on {@link #CHANNEL}.
   *
   * @param heartbeat this server's current metrics
   */
  public void publish(Heartbeat heartbeat) {
    bus.publish(CHANNEL, gson.toJson(heartbeat));
  }

  /** Records an incoming heartbeat; ignored if it is null or has no server id. */
  void accept(Heartbeat heartbeat) {
    if (heartbeat == null || heartbeat.serverId() == null) {
      return;
    }
    // Both maps use the same lowercased key, so "Lobby-1" and "lobby-1" count as one server, and a
    // later heartbeat replaces the earlier one.
    heartbeats.put(heartbeat.serverId().toLowerCase(Locale.ROOT), heartbeat);
    heartbeatReceived.put(heartbeat.serverId().toLowerCase(Locale.ROOT), clock.instant());
  }

  @Override
  public List<ServerStatus> statuses() {
    Instant now = clock.instant();
    return directory.servers().stream()
        .map(server -> statuses.getOrDefault(
            key(server), ServerStatus.offline(server.name(), now)))
        .toList();
  }

  @Override
  public Optional<ServerStatus> status(String serverName) {
    return directory.byName(serverName).map(server ->
        statuses.getOrDefault(key(server),
            ServerStatus.offline(server.name(), clock.instant())));
  }

  /**
   * Pings all known servers in parallel and stores the combined statuses.
   * Servers that neither answer the ping nor have a fresh heartbeat are
   * marked offline.
   */
  @Override
  public CompletableFuture<List<ServerStatus>> refresh() {
    // probe catches every exception, so these futures complete normally, and allOf never fails
    // because one server is unreachable.
    List<CompletableFuture<Void>> pings = directory.servers().stream()
        .map(server -> CompletableFuture.runAsync(
            () -> statuses.put(key(server), probe(server)), executor))
        .toList();
    // The list is built only after every ping task has finished, so it reflects this refresh for
    // each server listed at that point.
    return CompletableFuture.allOf(pings.toArray(CompletableFuture[]::new))
        .thenApply(ignored -> statuses());
  }

  /** Composes a server's status from its ping result and fresh heartbeat, if any. */
  private ServerStatus probe(NetworkServer server) {
    Instant now = clock.instant();
    // Freshness is judged at the probe's start time, before the ping runs.
    Optional<Heartbeat> beat = freshHeartbeat(server, now);
    try {
      MinecraftPinger.Result ping = pinger.ping(
          server.host(), server.port(), PING_TIMEOUT);
      // The state parsed from the MOTD is the fallback for the heartbeat's state.
      GameStateParser.Parsed motd = GameStateParser.parseMotd(ping.description());
      // With a fresh heartbeat, the heartbeat's state wins. The MOTD-derived state fills in only
      // when the heartbeat has no state, an unrecognised one, or UNKNOWN.
      return beat.map(b -> {
        GameStateParser.Parsed fromBeat = stateOf(b, motd);
        // Player counts come from the ping, metrics from the heartbeat.
        return new ServerStatus(
            server.name(), true, ping.players(), ping.maxPlayers(),
            ping.latencyMillis(), ping.version(), true, b.tps(), b.mspt(),
            b.usedMemoryMb(), b.maxMemoryMb(), b.uptimeSeconds(), now,
            fromBeat.state(), fromBeat.text());
      }).orElseGet(() -> new ServerStatus(
          server.name(), true, ping.players(), ping.maxPlayers(),
          ping.latencyMillis(), ping.version(), false, 0.0, 0.0, 0L, 0L, 0L, now,
          motd.state(), motd.text()));
    } catch (Exception unreachable) {
      // Ping failed - a fresh heartbeat still keeps the server online.
      return beat.map(b -> {
        // No ping means no MOTD fallback: only a heartbeat-reported
        // state counts here.
        GameStateParser.Parsed fromBeat = stateOf(b,
            new GameStateParser.Parsed(GameState.UNKNOWN, ""));
        // A latency of -1 marks that no round trip was measured; players, slots and version come
        // from the heartbeat instead.
        return new ServerStatus(
            server.name(), true, b.players(), b.maxPlayers(), -1L,
            b.version(), true, b.tps(), b.mspt(), b.usedMemoryMb(),
            b.maxMemoryMb(), b.uptimeSeconds(), now, fromBeat.state(),
            fromBeat.text());
      }).orElseGet(() -> ServerStatus.offline(server.name(), now));
    }
  }

  /** Extracts the state announced in the heartbeat, else keeps the given fallback. */
  private static GameStateParser.Parsed stateOf(
      Heartbeat heartbeat, GameStateParser.Parsed fallback) {
    if (heartbeat.state() == null) {
      return fallback; // heartbeat without state
    }
    try {
      // The name must match an enum constant exactly, as GameState.name() produces it.
      GameState state = GameState.valueOf(heartbeat.state());
      // An explicit UNKNOWN is treated like no state, so the fallback can still supply a better
      // one.
      return state == GameState.UNKNOWN
          ? fallback
          : new GameStateParser.Parsed(state, heartbeat.stateText());
    } catch (IllegalArgumentException unknownName) {
      return fallback; // unknown state name
    }
  }

  /** A heartbeat counts only while its reception lies within {@link #HEARTBEAT_TTL}. */
  private Optional<Heartbeat> freshHeartbeat(NetworkServer server, Instant now) {
    Instant received = heartbeatReceived.get(key(server));
    // A heartbeat exactly TTL old still counts: one received at time t is fresh through t plus 20
    // seconds and stale after that.
    if (received == null || received.plus(HEARTBEAT_TTL).isBefore(now)) {
      return Optional.empty();
    }
    return Optional.ofNullable(heartbeats.get(key(server)));
  }

  private static String key(NetworkServer server) {
    return server.name().toLowerCase(Locale.ROOT);
  }
}
