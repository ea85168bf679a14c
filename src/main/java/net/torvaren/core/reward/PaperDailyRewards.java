/*
 * Serves daily reward status and claims through a DailyLedger that start() builds, and keeps each
 * online player's latest status in a concurrent cache so screens can read it without waiting.
 * start() must run before status() or claim(), because ledger() throws until then. Ledger work
 * runs on the injected executor. A successful claim then updates the cache, may publish a
 * streak-broken event, counts stats, hands the reward to RewardGranter, and publishes the claimed
 * event once granting finishes. claimAndTell moves back to the main thread to report the outcome.
 * onJoin loads the status, asks ArrivalTracker for a previous entry, and schedules the reminder,
 * which re-reads the cache before it speaks.
 */
package net.torvaren.core.reward;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.reward.DailyClaim;
import net.torvaren.api.reward.DailyRewardClaimedEvent;
import net.torvaren.api.reward.DailyRewardService;
import net.torvaren.api.reward.DailyStatus;
import net.torvaren.api.reward.DailyStreakBrokenEvent;
import net.torvaren.api.reward.Reward;
import net.torvaren.api.reward.RewardContext;
import net.torvaren.api.stats.StatsApi;
import net.torvaren.core.ModuleState;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.network.ArrivalTracker;
import net.torvaren.core.stats.StatsSettings;
import net.torvaren.shared.platform.CoreServices;
import net.torvaren.shared.reward.DailyLedger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Paper wiring for the daily rewards: the cache, the claim, the join reminder.
 */
@Singleton
public final class PaperDailyRewards implements DailyRewardService, Listener
{
    /** The command behind every daily reminder. */
    public static final String COMMAND = "/daily";

    private final TorvarenCorePlugin plugin;
    private final CoreServices services;
    private final ExecutorService executor;
    private final DailyRewardSettings settings;
    private final RewardGranter granter;
    private final RewardSummary summary;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final EventBus events;
    private final ModuleState modules;
    /**
     * Held as a Provider so the stats settings are read at claim time, through get() in
     * countStats, rather than at construction.
     */
    private final Provider<StatsSettings> statsSettings;
    /**
     * Consulted on join. A reminder is scheduled only when it reports no previous entry for the
     * player.
     */
    private final ArrivalTracker arrivals;

    /** Each online player's last status. */
    private final Map<UUID, DailyStatus> cache = new ConcurrentHashMap<>();

    /**
     * Null until start() assigns it. It is volatile so the executor threads see the assignment;
     * every reader goes through ledger(), which throws while it is null.
     */
    private volatile DailyLedger ledger;

    @Inject
    public PaperDailyRewards(
        final TorvarenCorePlugin plugin, final CoreServices services, final ExecutorService executor,
        final DailyRewardSettings settings, final RewardGranter granter, final RewardSummary summary,
        final LocaleService locale, final ProfileService profiles, final EventBus events,
        final ModuleState modules, final Provider<StatsSettings> statsSettings, final ArrivalTracker arrivals
    )
    {
        this.plugin = plugin;
        this.services = services;
        this.executor = executor;
        this.settings = settings;
        this.granter = granter;
        this.summary = summary;
        this.locale = locale;
        this.profiles = profiles;
        this.events = events;
        this.modules = modules;
        this.statsSettings = statsSettings;
        this.arrivals = arrivals;
    }

    /** Start serving the service. */
    public void start()
    {
        // Configuration problems are only logged as warnings; start continues with whatever
        // settings were loaded.
        this.settings.problems().forEach(problem -> this.plugin.getLogger().warning("daily-rewards.yml: " + problem));
        // A fresh ledger is built on every start, from the document store, the UTC system clock,
        // the configured clock and the configured grace days.
        this.ledger = new DailyLedger(
            this.services.documents(),
            Clock.systemUTC(),
            this.settings.clock(),
            this.settings.graceDays()
        );
        // Registering the listener is what enables onJoin and onQuit; stop() undoes this with
        // HandlerList.unregisterAll.
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);

        // Warm the cache for players already online.
        this.plugin.getServer().getOnlinePlayers()
            .forEach(player -> this.status(player.getUniqueId()));
    }

    /** Stop serving the service. */
    public void stop()
    {
        // The listener is unregistered before the cache is cleared, and the cleared cache means no
        // status from this run is served by cached() after a restart.
        HandlerList.unregisterAll(this);
        this.cache.clear();
    }

    /** The configuration of this system. */
    public DailyRewardSettings settings()
    {
        return this.settings;
    }

    @Override
    public CompletableFuture<DailyStatus> status(final UUID player)
    {
        // The ledger is read on the caller's thread, so an unstarted service throws right away
        // instead of failing inside the returned future.
        final DailyLedger ledger = this.ledger();
        return CompletableFuture.supplyAsync(() -> {
            // The stored state is loaded and turned into a status on the executor thread, off the
            // caller's thread.
            final DailyStatus status = ledger.status(player, ledger.state(player));

            // Only players present on this server are cached. Together with onQuit this keeps the
            // cache limited to online players, and lookups for offline players still return a
            // status.
            if (this.plugin.getServer().getPlayer(player) != null)
            {
                this.cache.put(player, status);
            }
            return status;
        }, this.executor);
    }

    @Override
    public Optional<DailyStatus> cached(final UUID player)
    {
        // A null player id simply yields an empty Optional.
        final DailyStatus status = player == null ? null : this.cache.get(player);
        // Once nextReset is at or before the current time, the stale entry is still returned for
        // this call. The refresh runs asynchronously and replaces the entry when it completes, so
        // a later call sees the new status.
        if (status != null && status.nextReset() <= System.currentTimeMillis())
        {
            this.status(player); // refresh once the reset has passed
        }
        return Optional.ofNullable(status);
    }

    @Override
    public CompletableFuture<DailyClaim> claim(final UUID player)
    {
        // A null id or a player who is not online here produces a failed future, and the ledger is
        // never touched.
        final Player online = player == null ? null : this.plugin.getServer().getPlayer(player);
        if (online == null)
        {
            return CompletableFuture.failedFuture(new IllegalStateException("the player is not on this server"));
        }

        final DailyLedger ledger = this.ledger();
        // The cached profile name is preferred, and the live player name is used when no profile
        // is cached.
        final String name = this.profiles.getCached(player)
            .map(PlayerProfile::getName).orElse(online.getName());

        // The ledger claim runs on the executor. The following stage runs on whichever thread
        // completes it, so nothing in it may touch the Bukkit API that needs the main thread.
        return CompletableFuture.supplyAsync(() -> ledger.claim(player, name), this.executor).thenCompose(outcome ->
        {
            // The cache is updated for both outcomes, so a refused claim also refreshes what
            // cached() returns.
            this.cache.put(player, outcome.status());

            if (!outcome.claimed())
            {
                // A refused claim grants nothing and publishes no event. It carries an empty
                // reward, the schedule day of the next streak, no milestone and a lost streak of
                // 0.
                return CompletableFuture.completedFuture(new DailyClaim(DailyClaim.Result.ALREADY_CLAIMED,
                    outcome.status(), Reward.EMPTY, this.settings.schedule().day(outcome.status().nextStreak()), false, 0));
            }

            // The streak after the claim selects the reward, the cycle day and the milestone flag
            // from the schedule. The step reports how many streak days were lost.
            final int streak = outcome.after().streak();
            final DailyClaim claim = new DailyClaim(
                DailyClaim.Result.CLAIMED,
                outcome.status(),
                this.settings.schedule().reward(streak),
                this.settings.schedule().day(streak),
                this.settings.schedule().milestone(streak),
                outcome.step().lost()
            );

            if (claim.streakBroken())
            {
                // The event carries the lost streak and the missed count from the ledger step.
                this.events.publish(new DailyStreakBrokenEvent(player, claim.lostStreak(), outcome.step().missed()));
            }

            // Stats are counted before the reward is granted, so they are recorded even if
            // granting later logs failures.
            this.countStats(player, streak);

            // The context has source "daily" and the day number as its detail. The extra map also
            // exposes the day as the "day" placeholder for commands and messages.
            final RewardContext context = new RewardContext("daily", player, name, streak, Integer.toString(claim.day()));
            // The claim future completes only after the granter's service calls have finished, and
            // the claimed event is published just before it completes.
            return this.granter.give(player, claim.reward(), context, Map.of("day", Integer.toString(claim.day())))
                .thenApply(done -> {
                    this.events.publish(new DailyRewardClaimedEvent(player, claim));
                    return claim;
                });
        });
    }

    @Override
    public Reward reward(final int streak)
    {
        return this.settings.schedule().reward(streak);
    }

    @Override
    public int cycle()
    {
        return this.settings.schedule().cycle();
    }

    // --- Claims from the screens ---------------------------------------

    /**
     * Claim for the player and tell them the outcome on the main thread.
     */
    public void claimAndTell(final Player player, final Runnable after)
    {
        // whenComplete runs on success and on failure alike. The follow-up is scheduled onto the
        // main thread because tell sends messages and the caller's callback may touch the game.
        // The callback runs even when the player has gone offline or the claim failed.
        this.claim(player.getUniqueId()).whenComplete((claim, error) ->
            this.plugin.getServer().getScheduler().runTask(this.plugin, () ->
            {
                if (player.isOnline())
                {
                    this.tell(player, claim, error);
                }
                if (after != null)
                {
                    after.run();
                }
            })
        );
    }

    /** How long until the next reset, in hours and minutes. */
    public Component remaining(final DailyStatus status, final Locale language)
    {
        // RemainingTime rounds up to whole minutes with a minimum of one. For example, 90 minutes
        // 30 seconds left gives 91 minutes, which is 1 hour 31 minutes and uses the hours text. 45
        // seconds left gives 1 minute and uses the minutes text.
        final RemainingTime.Parts parts = RemainingTime.of(status.nextReset() - System.currentTimeMillis());
        if (parts.hours() > 0)
        {
            return this.locale.render("daily.time.hours", language,
                Placeholder.unparsed("hours", Long.toString(parts.hours())),
                Placeholder.unparsed("minutes", Long.toString(parts.minutes())));
        }
        return this.locale.render("daily.time.minutes", language,
            Placeholder.unparsed("minutes", Long.toString(parts.minutes())));
    }

    // --- The reminder ---------------------------------------------------

    /**
     * Load the player's status and, if the reward is claimable, remind them
     * after the configured delay.
     */
    @EventHandler
    public void onJoin(final PlayerJoinEvent event)
    {
        final Player player = event.getPlayer();
        // The status is loaded on the executor, so the check below runs off the main thread. That
        // is why the tracker call is scheduled back with runTask.
        this.status(player.getUniqueId()).thenAccept(status ->
        {
            // Nothing is scheduled when the reward is not claimable or join reminders are switched
            // off.
            if (!status.claimable() || !this.settings.remindOnJoin())
            {
                return;
            }
            // Remind only when the tracker reports no previous entry.
            this.plugin.getServer().getScheduler().runTask(this.plugin, () ->
                this.arrivals.whenKnown(player, previous ->
                {
                    // An empty previous entry is the only case that schedules a reminder.
                    if (previous.isEmpty())
                    {
                        // The delay is converted from seconds to ticks at 20 per second, with at
                        // least one tick. For example, 3 seconds gives 60 ticks and 0 seconds
                        // gives 1.
                        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> this.remind(player),
                            Math.max(1L, this.settings.reminderDelaySeconds() * 20L));
                    }
                })
            );
        }).exceptionally(error ->
        {
            // A failed status load is only logged; the join itself goes on and no reminder is
            // sent.
            this.plugin.getLogger().log(Level.WARNING,
                "Could not load the daily reward of " + player.getName(), error);
            return null;
        });
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event)
    {
        // Dropping the entry here keeps the cache limited to online players.
        this.cache.remove(event.getPlayer().getUniqueId());
    }

    /** Nudge the player - but never claim. */
    private void remind(final Player player)
    {
        // The cache is read again when the reminder fires, because the player may have claimed or
        // left during the delay. A claim in the meantime has already replaced the cached status.
        final DailyStatus status = this.cache.get(player.getUniqueId());
        if (!player.isOnline() || status == null || !status.claimable())
        {
            return;
        }

        final Locale language = PlayerLocales.of(player, this.profiles);
        // The reminder shows the streak the player would reach. Clicking it runs COMMAND, and
        // hovering shows the reminder hover text.
        player.sendMessage(this.locale.render("daily.reminder", language,
            Placeholder.unparsed("streak", Integer.toString(status.nextStreak())))
            .clickEvent(ClickEvent.runCommand(COMMAND))
            .hoverEvent(HoverEvent.showText(this.locale.render("daily.reminder-hover", language))));
    }

    private void tell(final Player player, final DailyClaim claim, final Throwable error)
    {
        final Locale language = PlayerLocales.of(player, this.profiles);
        // A failed future or a missing claim is logged and answered with the generic failure text.
        if (error != null || claim == null)
        {
            this.plugin.getLogger().log(Level.WARNING, "The daily reward of " + player.getName() + " failed", error);
            player.sendMessage(this.locale.render("daily.failed", language));
            return;
        }

        // A refused claim reports the time until the next reset and the current streak.
        if (!claim.claimed())
        {
            player.sendMessage(this.locale.render("daily.already", language,
                Placeholder.component("time", this.remaining(claim.status(), language)),
                Placeholder.unparsed("streak", Integer.toString(claim.status().streak()))));
            return;
        }

        // The order of lines is: streak-broken notice, the claimed line, one line per reward part
        // from RewardSummary, then the milestone line. They are sent as one newline-joined
        // message.
        final List<Component> lines = new ArrayList<>();
        if (claim.streakBroken())
        {
            lines.add(this.locale.render("daily.streak-broken", language,
                Placeholder.unparsed("streak", Integer.toString(claim.lostStreak()))));
        }
        lines.add(this.locale.render("daily.claimed", language,
            Placeholder.unparsed("streak", Integer.toString(claim.status().streak())),
            Placeholder.unparsed("day", Integer.toString(claim.day())),
            Placeholder.unparsed("cycle", Integer.toString(this.cycle()))));
        lines.addAll(this.summary.lines(claim.reward(), language));
        if (claim.milestone())
        {
            lines.add(this.locale.render("daily.milestone", language,
                Placeholder.unparsed("streak", Integer.toString(claim.status().streak()))));
        }

        player.sendMessage(Component.join(JoinConfiguration.newlines(), lines));
    }

    /** Feed the built-in stat keys, when enabled and the stats system runs. */
    private void countStats(final UUID player, final int streak)
    {
        // Stats are counted only when the stats module is enabled and a stats service is
        // registered.
        if (!this.modules.enabled("stats"))
        {
            return;
        }
        StatsApi.service().ifPresent(stats -> {
            final StatsSettings.BuiltIn keys = this.statsSettings.get().builtIn();
            // The claims key is incremented by one and the streak key records the new streak. Each
            // key is optional, and failures of either call are swallowed so they never affect the
            // claim.
            keys.claimsKey().ifPresent(key ->
                stats.increment(player, key, 1L).exceptionally(error -> null));
            keys.streakKey().ifPresent(key ->
                stats.record(player, key, streak).exceptionally(error -> null));
        });
    }

    private DailyLedger ledger()
    {
        // The volatile field is read once into a local so the check and the return see the same
        // value.
        final DailyLedger ledger = this.ledger;
        if (ledger == null)
        {
            throw new IllegalStateException("daily rewards are not started");
        }
        return ledger;
    }
}
