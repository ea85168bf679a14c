/*
 * Pays out vote rewards: a player's join or an incoming vote event schedules a delayed claim on
 * the main thread, which asks the vote service for that player's unclaimed votes asynchronously.
 * When the answer arrives, give is scheduled back onto the main thread. It grants each vote's
 * reward, adds the vote count to the statistics and sends the player one summary message. The
 * claiming set is shared between the main thread and the future's completion thread, and keeps a
 * player from having two fetches running at once. start must run before anything is scheduled, and
 * stop undoes its registrations.
 */
package net.torvaren.core.reward;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.reward.RewardApi;
import net.torvaren.api.reward.RewardContext;
import net.torvaren.api.reward.Vote;
import net.torvaren.api.reward.VoteReceivedEvent;
import net.torvaren.api.reward.VoteRewardGivenEvent;
import net.torvaren.api.reward.VoteService;
import net.torvaren.api.stats.StatsApi;
import net.torvaren.core.ModuleState;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.stats.StatsSettings;
import net.torvaren.shared.network.ProxyLink;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Zahlt Vote-Belohnungen aus: holt beim Beitritt und bei einem eintreffenden Vote die unbeanspruchten
 * {@link Vote Stimmen} des Spielers beim {@link VoteService} ab, gibt die Belohnung je Stimme aus,
 * zaehlt die Stimmen in der Statistik und meldet sie dem Spieler.
 *
 * <p>Ohne Vote-Dienst entfaellt die Abfrage still.
 *
 * <p>Das Auszahlen selbst prueft die Module nicht; nur die Statistik-Zaehlung haengt am Statistik-Modul.
 */
@Singleton
public final class VoteRewards implements Listener {

    /** Wartezeit nach dem Beitritt, bis die Stimmen abgeholt werden. */
    private static final long JOIN_DELAY_TICKS = 60L;

    /** Wartezeit nach einem eintreffenden Vote, bis die Stimmen abgeholt werden. */
    private static final long ARRIVAL_DELAY_TICKS = 20L;

    private final TorvarenCorePlugin plugin;
    private final RewardGranter granter;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final EventBus events;
    private final ModuleState modules;
    /**
     * Resolved through get() each time countStats runs, so the settings are read at counting time,
     * not at construction.
     */
    private final Provider<StatsSettings> statsSettings;

    /** Spieler, deren Stimmen gerade abgeholt werden; verhindert gleichzeitige Abfragen fuer denselben Spieler. */
    private final Set<UUID> claiming = ConcurrentHashMap.newKeySet();

    /**
     * Set by start and cleared by stop; the null check in stop makes calling stop without a prior
     * start harmless.
     */
    private Subscription received;

    @Inject
    public VoteRewards(TorvarenCorePlugin plugin, RewardGranter granter, LocaleService locale,
                ProfileService profiles, EventBus events, ModuleState modules, Provider<StatsSettings> statsSettings) {
        this.plugin = plugin;
        this.granter = granter;
        this.locale = locale;
        this.profiles = profiles;
        this.events = events;
        this.modules = modules;
        this.statsSettings = statsSettings;
    }

    /** Haengt den Join-Listener und das Vote-Abonnement ein. */
    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players who are already online are scheduled after both registrations, so their claims
        // run once the listener and subscription are in place.
        received = events.subscribe(VoteReceivedEvent.class, this::received);

        // Bereits verbundene Spieler bekommen kein Join-Event mehr
        plugin.getServer().getOnlinePlayers().forEach(player -> later(player.getUniqueId(), JOIN_DELAY_TICKS));
    }

    /** Loest das Bus-Abonnement und meldet den {@link Listener} ab. */
    public void stop() {
        HandlerList.unregisterAll(this);
        if (received != null) {
            received.unsubscribe();
            received = null;
        }
        claiming.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // With the nominal 20 ticks per second, 60 ticks is about three seconds after joining.
        later(event.getPlayer().getUniqueId(), JOIN_DELAY_TICKS);
    }

    private void received(VoteReceivedEvent event) {
        // Votes without a player id are dropped here; the shorter 20-tick delay applies because
        // the player is usually already online.
        event.vote().playerId().ifPresent(player -> later(player, ARRIVAL_DELAY_TICKS));
    }

    /**
     * Plant das Abholen fuer einen Spieler ein. Lehnt der Scheduler ab, wartet das Abholen auf den
     * naechsten Beitritt.
     */
    private void later(UUID player, long ticks) {
        try {
            // Only the UUID is captured, so claim looks the player up again when the task runs and
            // skips the claim if they have left in the meantime.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> claim(player), ticks);
        } catch (IllegalStateException | UnsupportedOperationException e) {
            plugin.getLogger().fine("Vote rewards of " + player + " wait for the next join: " + e.getMessage());
        }
    }

    /**
     * Holt die unbeanspruchten Stimmen asynchron ab und zahlt sie danach am Haupt-Thread aus.
     * Ohne Vote-Dienst oder ohne verbundenen Spieler wird gar nicht erst gefragt.
     */
    private void claim(UUID uuid) {
        Player player = plugin.getServer().getPlayer(uuid);
        Optional<VoteService> service = RewardApi.votes();
        // The claiming.add call comes last, so a missing player or service never leaves the UUID
        // in the set; a second claim while one is in flight returns false here and is dropped.
        if (player == null || service.isEmpty() || !claiming.add(uuid)) {
            return;
        }

        // The cached profile name is preferred; the live player name is used only when no profile
        // is cached.
        String name = profiles.getCached(uuid).map(PlayerProfile::getName).orElse(player.getName());
        // The callback runs on whatever thread completes the future, which is why give is handed
        // back to the main thread through runTask.
        service.get().claim(uuid, name).whenComplete((votes, error) -> {
            // Released before the error check so that both the failure path and the success path
            // free the player for the next claim.
            claiming.remove(uuid);
            if (error != null) {
                // Eine fehlende Proxy-Route wird nicht geloggt
                if (!ProxyLink.noRoute(error)) {
                    plugin.getLogger().log(Level.FINE, "Could not fetch the vote rewards of " + name, error);
                }
                return;
            }
            // An empty result sends no message and schedules no task.
            if (!votes.isEmpty()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> give(uuid, name, votes));
            }
        });
    }

    /**
     * Zahlt die Stimmen aus, zaehlt sie in der Statistik und meldet sie dem Spieler, sofern er noch
     * verbunden ist.
     */
    private void give(UUID uuid, String name, List<Vote> votes) {
        for (Vote vote : votes) {
            // Each vote gets its own context carrying its streak and service.
            RewardContext context = new RewardContext("vote", uuid, name, vote.streak(), vote.service());
            // The grant is asynchronous; VoteRewardGivenEvent is published only when that grant
            // completes normally, so a failed grant publishes nothing.
            granter.give(uuid, vote.reward(), context, Map.of("service", vote.service()))
                    .thenRun(() -> events.publish(new VoteRewardGivenEvent(uuid, vote)));
        }

        // Counted right away for the whole list, without waiting for the individual grants to
        // finish.
        countStats(uuid, votes.size());

        // Looked up again because give runs a scheduled task later than claim, and the player may
        // have disconnected.
        Player player = plugin.getServer().getPlayer(uuid);
        if (player == null) {
            return;
        }
        // One vote names its service; more than one only shows the number, for example three votes
        // render "vote.rewarded-many" with count 3.
        if (votes.size() == 1) {
            player.sendMessage(locale.render("vote.rewarded", PlayerLocales.of(player, profiles),
                    Placeholder.unparsed("service", service(votes.getFirst()))));
        } else {
            player.sendMessage(locale.render("vote.rewarded-many", PlayerLocales.of(player, profiles),
                    Placeholder.unparsed("count", Integer.toString(votes.size()))));
        }
    }

    /** Zaehlt die ausgezahlten Stimmen in der Statistik, sofern das Statistik-Modul aktiv ist. */
    private void countStats(UUID uuid, int count) {
        if (!modules.enabled("stats")) {
            return;
        }

        // Both the stats service and a configured votes key must be present; the count is added in
        // one increment, for example +3 for three votes.
        StatsApi.service().ifPresent(stats -> statsSettings.get().builtIn().votesKey()
                .ifPresent(key -> stats.increment(uuid, key, count)
                        // Fehler der Statistik beeinflussen die Auszahlung nicht
                        .exceptionally(error -> null)));
    }

    /** Anzeigename des Dienstes, {@code -} wenn keiner angegeben ist. */
    private static String service(Vote vote) {
        // A blank service name such as "  " is shown as "-".
        return vote.service().isBlank() ? "-" : vote.service();
    }
}
