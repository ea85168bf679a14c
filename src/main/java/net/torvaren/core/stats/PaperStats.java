/*
 * Runs the shared DocumentStatsService on a Paper server. start builds the service once, loads the
 * shared stat names, and sets up which stats are read through PlaceholderAPI. It also picks up
 * players already online, registers the join and quit handlers, and starts an async refresh timer
 * and a once-a-second main-thread sync timer. Joins start tracking a player and add them to the
 * StatSyncSchedule, while quits save their placeholder values and forget them. Placeholder values
 * are always read on the main thread and passed to mirror before stats are read back. stop cancels
 * the timers, saves online players and clears the service, after which handlers and timers do
 * nothing.
 */
package net.torvaren.core.stats;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.torvaren.api.player.NetworkPlayer;
import net.torvaren.api.player.PlayerService;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.stats.PlayerStats;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.shared.network.NetworkCalls;
import net.torvaren.shared.platform.CoreServices;
import net.torvaren.shared.stats.DocumentStatsService;

import org.bukkit.entity.Player;

/**
 * Runs the stats feature on a Paper server.
 *
 * <p>It tracks the players who join and leave, mirrors the stats read through PlaceholderAPI on a
 * schedule, and rebuilds the leaderboards on an interval.
 */
@Singleton
public final class PaperStats implements org.bukkit.event.Listener {

    /** How long the same problem stays quiet after it was logged. */
    private static final long PROBLEM_PAUSE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * The shortest gap between reloads of the shared stat names; it is checked on each refresh
     * run, so the real gap ends at the first refresh after five minutes.
     */
    private static final long CATALOG_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final TorvarenCorePlugin plugin;
    private final CoreServices services;
    private final ExecutorService executor;
    private final StatsSettings settings;
    private final ProfileService profiles;
    private final PlayerService players;
    /**
     * The time each problem key was last logged; the empty key stands for failed writes or
     * stat-name loads.
     */
    private final Map<String, Long> reported = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Null before start and after stop; each method copies it into a local once, so its null check
     * and its use see the same value.
     */
    private DocumentStatsService service;

    private PlaceholderStats placeholders;
    private PlaceholderStats.Resolver resolver; // null when PlaceholderAPI is not here
    private StatSyncSchedule schedule;
    private org.bukkit.scheduler.BukkitTask refresh;
    private org.bukkit.scheduler.BukkitTask sync;

    /**
     * Set by start on the calling thread and by refresh on the async timer, hence volatile.
     */
    private volatile long catalogLoaded;

    @Inject
    public PaperStats(
            final TorvarenCorePlugin plugin,
            final CoreServices services,
            final ExecutorService executor,
            final StatsSettings settings,
            final ProfileService profiles,
            final PlayerService players
    ) {
        this.plugin = plugin;
        this.services = services;
        this.executor = executor;
        this.settings = settings;
        this.profiles = profiles;
        this.players = players;
    }

    /** Starts the feature once and hands back the service it built. */
    public synchronized DocumentStatsService start() {
        // A second start returns the running service without adding tasks or listeners; after stop
        // the field is null, so start builds everything again.
        if (this.service != null) return this.service;

        // Settings problems are only logged; start goes on with whatever the settings give.
        this.settings.problems().forEach(problem -> this.plugin.getLogger().warning("stats.yml: " + problem));

        this.service = new DocumentStatsService(
                this.services.documents(),
                this.executor,
                this.services.events(),
                Clock.systemUTC(),
                this.settings.service(),
                new DocumentStatsService.Names() {
                    @Override
                    public Optional<String> known(final UUID player) {
                        // Only the cache is asked here; names not cached are fetched through
                        // shown, which goes to the network.
                        return PaperStats.this.profiles.getCached(player).map(PlayerProfile::getName);
                    }

                    @Override
                    public CompletableFuture<Map<UUID, String>> shown(final List<UUID> uuids) {
                        return PaperStats.this.names(uuids);
                    }
                }
        );
        // Every reported problem goes through problem, which limits the log to one line per key
        // per pause.
        this.service.reportProblems(this::problem);

        // The local lets the format lookup below keep using this service even after stop clears
        // the field.
        final DocumentStatsService ready = this.service;
        this.loadCatalog(ready);

        // The resolver is absent when PlaceholderAPI is not running; the placeholders then stay unread,
        // and the log says why.
        this.placeholders = new PlaceholderStats(
                this.settings.placeholders(), key -> ready.definition(key).format(), this.settings.placeholderSync().decimal());
        this.resolver = this.plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")
                ? new net.torvaren.core.bridge.PlaceholderApiStatResolver() : null;
        if (!this.placeholders.empty() && this.resolver == null)
            this.plugin.getLogger().info("stats.yml reads " + this.placeholders.placeholders().size()
                    + " stats through PlaceholderAPI, which is not installed here, so this server leaves them alone");

        // The schedule is built even when no placeholders are read, since syncDue also runs for
        // stat sources.
        this.schedule = StatSyncSchedule.of(this.settings.placeholderSync());

        // Players already online, as after a reload, get no join event, so they are picked up here.
        final long now = System.currentTimeMillis();
        this.plugin.getServer().getOnlinePlayers().forEach(player -> {
            this.track(player.getUniqueId());
            // Every player already online gets the same join time, now.
            this.schedule.joined(player.getUniqueId(), now);
        });

        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
        // Seconds become ticks at 20 per second; for example, 30 seconds gives a 600-tick period,
        // and the first run comes after 60 ticks.
        final long period = this.settings.refreshSeconds() * 20L;
        this.refresh = this.plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                this.plugin, this::refresh, 60L, period);

        // Once a second; only the players whose sync is due are read.
        this.sync = this.plugin.getServer().getScheduler().runTaskTimer(
                this.plugin, this::syncDue, 20L, 20L);
        return this.service;
    }

    /**
     * Stops the tasks, saves the placeholder stats of the online players and drops the listeners.
     */
    public synchronized void stop() {
        // The timers are cancelled first, so no sync or refresh starts while the final save below
        // runs.
        if (this.refresh != null) { this.refresh.cancel(); this.refresh = null; }
        if (this.sync != null) { this.sync.cancel(); this.sync = null; }

        final DocumentStatsService current = this.service;
        // The mirror futures are started but not waited for, so stop returns before those writes
        // finish.
        if (current != null && this.readsPlaceholders()) this.plugin.getServer().getOnlinePlayers()
                .forEach(player -> this.mirrorPlaceholders(current, player));
        // Removing the handlers here means quits during shutdown do not mirror a second time.
        org.bukkit.event.HandlerList.unregisterAll(this);
        this.service = null;
        this.resolver = null;
    }

    public Optional<DocumentStatsService> service() { return Optional.ofNullable(this.service); }

    /**
     * The player's stats, with the PlaceholderAPI ones read first.
     *
     * <p>The read runs on the main thread, switching to it when called from elsewhere.
     */
    public java.util.concurrent.CompletableFuture<net.torvaren.api.stats.PlayerStats> fresh(final UUID player) {
        final DocumentStatsService current = this.service;
        if (current == null) return java.util.concurrent.CompletableFuture.failedFuture(new IllegalStateException("stats are off"));
        // Without placeholders to read, the stored stats are returned straight away, from any
        // thread.
        if (!this.readsPlaceholders()) return current.stats(player);

        final java.util.concurrent.CompletableFuture<net.torvaren.api.stats.PlayerStats> result = new java.util.concurrent.CompletableFuture<>();
        // The placeholder read must run on the main thread, so the work may be handed to it;
        // result carries the outcome across to the caller.
        final Runnable work = () -> {
            final Player online = this.plugin.getServer().getPlayer(player);
            final java.util.concurrent.CompletableFuture<net.torvaren.api.stats.PlayerStats> synced = online == null
                    ? current.stats(player) : this.sync(current, online);
            synced.whenComplete((stats, problem) -> { if (problem != null) result.completeExceptionally(problem); else result.complete(stats); });
        };
        // On the main thread the work runs inline, so the returned future may already be
        // completed.
        if (this.plugin.getServer().isPrimaryThread()) work.run(); else this.plugin.getServer().getScheduler().runTask(this.plugin, work);
        return result;
    }

    @org.bukkit.event.EventHandler
    public void onJoin(final org.bukkit.event.player.PlayerJoinEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        this.track(uuid);
        final StatSyncSchedule current = this.schedule;
        if (current != null) current.joined(uuid, System.currentTimeMillis());
    }

    // LOWEST: the placeholders are read before other quit handlers (the profile unload among them) drop the player's data.
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
    public void onQuit(final org.bukkit.event.player.PlayerQuitEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        final StatSyncSchedule current = this.schedule;
        if (current != null) current.left(uuid);
        final DocumentStatsService stats = this.service;
        if (stats != null) {
            // Saves the placeholder values the player has as they leave.
            if (this.readsPlaceholders()) this.mirrorPlaceholders(stats, event.getPlayer());
            stats.forget(uuid);
        }
    }

    /**
     * Syncs the players whose turn has come, when placeholders or stat sources need it.
     */
    private void syncDue() {
        final DocumentStatsService current = this.service;
        final StatSyncSchedule plan = this.schedule;
        if (current == null || plan == null) return;
        // With neither placeholders nor stat sources there is nothing to sync, and due players
        // stay in the schedule untouched.
        if (!this.readsPlaceholders() && !current.hasSources()) return;

        for (final UUID uuid : plan.due(System.currentTimeMillis())) {
            final Player player = this.plugin.getServer().getPlayer(uuid);
            // A due player who is no longer online is taken out of the schedule rather than
            // synced.
            if (player == null) { plan.left(uuid); continue; }
            // Each failure is logged for its own player and does not stop the syncs of the others.
            this.sync(current, player).exceptionally(problem -> {
                this.plugin.getLogger().log(Level.WARNING, "Could not sync the stats of " + player.getName(), problem);
                return null;
            });
        }
    }

    /**
     * Saves the placeholder values of a player, then hands back their stats.
     */
    private CompletableFuture<PlayerStats> sync(final DocumentStatsService current, final Player player) {
        final UUID uuid = player.getUniqueId();
        final Map<String, Long> values = this.readPlaceholders(player);
        // An empty read skips the write; otherwise the stats are read only after mirror completes,
        // so they include the new values.
        final CompletableFuture<PlayerStats> mirrored = values.isEmpty()
                ? java.util.concurrent.CompletableFuture.completedFuture(null)
                : current.mirror(uuid, values);
        return mirrored.thenCompose($ -> current.stats(uuid));
    }

    /** The placeholders' share of the sync, with their own line when it breaks. */
    private void mirrorPlaceholders(final DocumentStatsService current, final Player player) {
        final Map<String, Long> values = this.readPlaceholders(player);
        if (values.isEmpty()) return;
        current.mirror(player.getUniqueId(), values).exceptionally(problem -> {
            this.plugin.getLogger().log(Level.WARNING, "Could not save the placeholder stats of " + player.getName(), problem);
            return null;
        });
    }

    private java.util.Map<String, Long> readPlaceholders(final Player player) {
        final PlaceholderStats reader = this.placeholders;
        final PlaceholderStats.Resolver current = this.resolver;
        // Before start, after stop, or without PlaceholderAPI there is nothing to read, and the
        // empty map makes callers skip the write.
        if (reader == null || current == null) return java.util.Map.of();
        try {
            return reader.read(player.getUniqueId(), current);
        } catch (final RuntimeException exception) {
            // Another plugin's expansion may throw; that costs this read, not the server.
            this.plugin.getLogger().log(Level.WARNING, "Could not read the placeholder stats of " + player.getName(), exception);
            return java.util.Map.of();
        }
    }

    private boolean readsPlaceholders() {
        final PlaceholderStats reader = this.placeholders;
        return this.resolver != null && reader != null && !reader.empty();
    }

    private void track(final UUID player) {
        final DocumentStatsService current = this.service;
        // Logged with the UUID, since the player's name may not be known yet.
        if (current != null) current.track(player).exceptionally(problem -> {
            this.plugin.getLogger().log(Level.WARNING, "Could not load the stats of " + player, problem);
            return null;
        });
    }

    /**
     * Reloads the shared stat names and notes when that happened.
     */
    private void loadCatalog(final DocumentStatsService current) {
        // The time is noted before the load starts, so a slow or failed load still waits the full
        // gap before the next try.
        this.catalogLoaded = System.currentTimeMillis();
        current.loadCatalog().exceptionally(problem -> {
            this.plugin.getLogger().log(Level.WARNING, "Could not read the shared stat names", problem);
            return null;
        });
    }

    private void refresh() {
        final DocumentStatsService current = this.service;
        // The shared stat names are reloaded every few minutes, not on every refresh.
        if (current != null && System.currentTimeMillis() - this.catalogLoaded >= CATALOG_MILLIS) this.loadCatalog(current);
        // With no leaderboards watched, the timer keeps running but only the stat-name reload
        // above is done.
        if (current == null || !current.watching()) return;
        current.refresh().exceptionally(problem -> {
            this.plugin.getLogger().log(Level.WARNING, "Could not rebuild the leaderboards", problem);
            return null;
        });
    }

    /**
     * Logs a failed stat source or write, at most once per pause for each game.
     */
    private void problem(final String game, final Throwable problem) {
        final long now = System.currentTimeMillis();
        final Long last = this.reported.get(game);
        // For example, a failure at minute 0 is logged, one at minute 3 is dropped, and one at
        // minute 5 is logged and starts a new pause; dropped failures do not move the time.
        if (last != null && now - last < PROBLEM_PAUSE_MILLIS) return;
        this.reported.put(game, now);

        final String message = game.isEmpty()
                ? "Could not write mirrored stats or shared stat names"
                : "The stat source of " + game + " failed, its stored values show instead";
        this.plugin.getLogger().log(Level.WARNING, message, problem);
    }

    private CompletableFuture<Map<UUID, String>> names(final List<UUID> uuids) {
        if (uuids.isEmpty()) return CompletableFuture.completedFuture(Map.of());
        return this.players.findAll(uuids).thenApply(found -> {
            final Map<UUID, String> names = new HashMap<>();
            for (final NetworkPlayer player : found) {
                // Players visible under NetworkCalls.NOBODY's view show their display name, others
                // their real name; blank names are left out of the map.
                final String shown = this.players.canSee(NetworkCalls.NOBODY, player)
                        ? this.players.displayName(NetworkCalls.NOBODY, player)
                        : player.realName();
                if (!shown.isBlank()) names.put(player.uuid(), shown);
            }
            return names;
        });
    }
}
