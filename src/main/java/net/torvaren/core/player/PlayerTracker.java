/*
 * Keeps a map of each player's last known locale and sends each player's world and shown nick over
 * the moderation channel as "player-state" messages. It also publishes a ServerChangedEvent once
 * ArrivalTracker knows which server the player came from. start installs the channel handlers and
 * the nick-change subscription and seeds locales; stop removes all of them and clears the map. The
 * Bukkit listeners run at MONITOR priority, and state reports are always scheduled on the server
 * scheduler.
 */
package net.torvaren.core.player;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.torvaren.api.event.EventBus;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.nick.NickChangedEvent;
import net.torvaren.api.player.LocaleChangedEvent;
import net.torvaren.api.player.ServerChangedEvent;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.moderation.ModerationChannel;
import net.torvaren.core.network.ArrivalTracker;
import net.torvaren.core.nick.NickRegistry;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.player.PlayerWire;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tracks player locales, reports player state on join, world change and nick change, and publishes
 * {@link ServerChangedEvent} once a player's arrival is known.
 */
@Singleton
public final class PlayerTracker implements Listener {

    /** Delay before a joining player's first state report. */
    private static final long STATE_DELAY_TICKS = 20;

    private final TorvarenCorePlugin plugin;
    private final CoreConfig config;
    private final ProfileService profiles;
    private final EventBus events;
    private final ArrivalTracker arrivals;
    private final NickRegistry nicks;
    private final ProxyPlayerQueries queries;
    private final ModerationChannel channel;
    /**
     * Filled on join and at start, replaced by locale reports, and emptied on quit and stop; used
     * only to detect locale changes.
     */
    private final Map<UUID, Locale> locales = new ConcurrentHashMap<>();
    /**
     * Set by start and read and cleared by stop; null means no subscription is active.
     */
    private volatile Subscription nickChanges;

    @Inject
    public PlayerTracker(TorvarenCorePlugin plugin, CoreConfig config, ProfileService profiles,
                          EventBus events, ArrivalTracker arrivals, NickRegistry nicks,
                          ProxyPlayerQueries queries, ModerationChannel channel) {
        this.plugin = plugin;
        this.config = config;
        this.profiles = profiles;
        this.events = events;
        this.arrivals = arrivals;
        this.nicks = nicks;
        this.queries = queries;
        this.channel = channel;
    }

    /** Answer the proxy from now on, follow nick changes, and record locales for anyone already online. */
    public void start() {
        // From here on, proxy player queries are answered by ProxyPlayerQueries.answer.
        channel.handlePlayerAnswers(queries::answer);
        channel.onLocaleReport(this::localeReported);
        nickChanges = events.subscribe(NickChangedEvent.class, event -> reportSoon(event.player()));
        // Players already online when start runs never fire a join event here, so their locales
        // are seeded directly.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            locales.put(player.getUniqueId(), PlayerLocales.of(player, profiles));
        }
    }

    /** Withdraw every hook the tracker installed and clear its state. */
    public void stop() {
        // The field is copied to a local first and then set to null, so a second stop does not
        // unsubscribe again.
        Subscription subscription = nickChanges;
        if (subscription != null) {
            subscription.unsubscribe();
            nickChanges = null;
        }
        // Passes null to the channel in place of each handler installed by start.
        channel.handlePlayerAnswers(null);
        channel.onLocaleReport(null);
        locales.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Recorded without an event, so a later report is compared against the join-time locale.
        locales.put(uuid, PlayerLocales.of(player, profiles));
        arrivals.whenKnown(player, previous -> events.publish(
                new ServerChangedEvent(uuid, previous.orElse(""), config.serverId())));
        // The first report waits 20 ticks and is skipped if the player has left by then.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) report(player);
        }, STATE_DELAY_TICKS);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        report(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        locales.remove(uuid);
        // Tells ProxyPlayerQueries to drop whatever it keeps for this UUID.
        queries.forget(uuid);
    }

    /** Records a reported locale and publishes a {@link LocaleChangedEvent} when it differs from the known one. */
    private void localeReported(Player player, java.util.Locale locale) {
        UUID uuid = player.getUniqueId();
        java.util.Locale previous = locales.put(uuid, locale);
        // The first report for a player with no known locale is stored silently; a report equal to
        // the known locale is also silent. Only a real change, such as en_US to de_DE, publishes
        // an event.
        if (previous != null && !previous.equals(locale)) {
            events.publish(new LocaleChangedEvent(uuid, previous, locale));
        }
    }

    /** A nick changed: re-report the player's state on the next tick. */
    private void reportSoon(UUID uuid) {
        // Scheduling a task for a disabled plugin makes Bukkit throw, so reports stop once the
        // plugin is disabled.
        if (!plugin.isEnabled()) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player is looked up again by UUID when the task runs, and skipped if they are no
            // longer online.
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) report(player);
        });
    }

    /** Sends the player's world and shown nick as a {@code player-state} message. */
    private void report(Player player) {
        // The nick is an empty string when the player has no shown nick.
        String nick = nicks.shown(player.getUniqueId()).map(NickRegistry.Shown::nick).orElse("");
        channel.sendSocial(player, new PlayerWire.State(player.getWorld().getName(), nick).toJson(), "player-state");
    }
}
