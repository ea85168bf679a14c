/*
 * Starts and stops the core plugin's platform services. start registers the reloadable subsystems,
 * creates the update checker, hands both to PlatformApi, registers this class as a join listener
 * and, if the settings allow, schedules update checks and starts metrics; stop undoes the
 * scheduler, metrics and API registration. A found update is logged and published as an event, and
 * staff who join later get a clickable notice in their own locale.
 */
package net.torvaren.core.platform;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.Torvaren;
import net.torvaren.api.admin.PlatformApi;
import net.torvaren.api.admin.TorvarenReloadedEvent;
import net.torvaren.api.admin.ReloadResult;
import net.torvaren.api.admin.UpdateAvailableEvent;
import net.torvaren.api.admin.UpdateInfo;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.config.RankDisplayHolder;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.libs.bstats.bukkit.Metrics;
import net.torvaren.shared.admin.ReloadRegistry;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.config.PlatformSettings;
import net.torvaren.shared.locale.YamlLocaleService;
import net.torvaren.shared.update.UpdateChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Wires the platform together: locale reloads, the update checker, metrics and
 * the reload event.
 */
@Singleton
public final class PlatformFeatures implements Listener {

    public static final String RELOAD_PERMISSION = "torvaren.admin.reload";
    public static final String UPDATE_PERMISSION = "torvaren.admin.update";

    private final TorvarenCorePlugin plugin;
    private final PlatformSettings settings;
    private final CoreConfig config;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final RankDisplayHolder rankDisplay;
    private final Torvaren torvaren;
    /**
     * Created with the instance, so reload runs whatever start registered; before start it has no
     * entries.
     */
    private final ReloadRegistry reloads = new ReloadRegistry();

    /**
     * Set by start; until then available reports no update.
     */
    private UpdateChecker updates;
    private ScheduledExecutorService scheduler;
    private Metrics metrics;

    @Inject
    public PlatformFeatures(TorvarenCorePlugin plugin, PlatformSettings settings, CoreConfig config,
                            LocaleService locale, ProfileService profiles,
                            RankDisplayHolder rankDisplay, Torvaren torvaren) {
        this.plugin = plugin;
        this.settings = settings;
        this.config = config;
        this.locale = locale;
        this.profiles = profiles;
        this.rankDisplay = rankDisplay;
        this.torvaren = torvaren;
    }

    public void start() {
        // Languages can be reloaded only when the locale service is the YAML-backed one; other
        // implementations are not registered.
        if (this.locale instanceof YamlLocaleService yaml) {
            this.reloads.register("languages", yaml::reload);
        }
        this.reloads.register("rank display", this.rankDisplay::reload);

        String version = this.plugin.getPluginMeta().getVersion();
        this.updates = UpdateChecker.github(version, this.settings.updateUrl(), this::announce);
        // Published before the listener and the scheduler start, so the API already holds the
        // registry and checker when the first check runs.
        PlatformApi.register(this.reloads, this.updates);
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);

        if (this.settings.updateCheck()) {
            // The virtual-thread factory keeps the periodic check off the server's main thread;
            // with updateIntervalHours 6 the period is 21600 seconds, and it must be positive
            // because scheduleAtFixedRate rejects a zero period.
            this.scheduler = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());
            // first check after 5 seconds, then at the configured interval
            this.scheduler.scheduleAtFixedRate(() -> this.updates.check(),
                    5, this.settings.updateIntervalHours() * 3600L, TimeUnit.SECONDS);
        }
        if (this.settings.metrics()) {
            this.metrics = PaperMetrics.start(this.plugin, this.config);
        }
    }

    public void stop() {
        if (this.scheduler != null) {
            // shutdownNow also interrupts a check in progress; the fields are nulled so a second
            // stop skips them, while PlatformApi.unregister runs every time.
            this.scheduler.shutdownNow();
            this.scheduler = null;
        }
        if (this.metrics != null) {
            this.metrics.shutdown();
            this.metrics = null;
        }
        PlatformApi.unregister();
    }

    // ------------------------------------------------------------------ reload

    /** Reloads the runtime-settable subsystems and emits {@link TorvarenReloadedEvent}. */
    public ReloadResult reload(String actor) {
        // The event is published after every reloader has run, carrying their combined result and
        // the actor who asked.
        ReloadResult result = this.reloads.reloadAll();
        this.torvaren.events().publish(new TorvarenReloadedEvent(result, actor));
        return result;
    }

    // ------------------------------------------------------------------ updates

    public Optional<UpdateInfo> available() {
        return this.updates == null ? Optional.empty() : this.updates.available();
    }

    private void announce(UpdateInfo update) {
        // Called by the checker when it finds a newer version; it only logs and publishes, and
        // players hear of it on join.
        this.plugin.getLogger().info("TORVAREN " + update.latest()
                + " is available, this server runs " + update.current() + ": " + update.url());
        this.torvaren.events().publish(new UpdateAvailableEvent(update));
    }

    // the notice
    // ----------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only staff holding the update node are told, and only when staff notices are enabled.
        if (!this.settings.notifyStaff() || !player.hasPermission(UPDATE_PERMISSION)) {
            return;
        }
        this.available().ifPresent(update ->
                this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> {
                    if (player.isOnline()) {
                        player.sendMessage(notice(player, update));
                    }
                }, 60L));
    }

    private Component notice(Player player, UpdateInfo update) {
        // Rendered in the joining player's own locale; clicking the message opens the update's
        // URL.
        Locale target = PlayerLocales.of(player, this.profiles);
        return this.locale.render("admin.update-available", target,
                        Placeholder.unparsed("latest", update.latest()),
                        Placeholder.unparsed("current", update.current()))
                .clickEvent(ClickEvent.openUrl(update.url()));
    }
}
