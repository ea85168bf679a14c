/*
 * Defines the single access point a plugin uses to reach the network services. Core services come
 * from the implementation through abstract methods. players(), storage() and the optional services
 * are default methods that read static holders such as SocialApi, ModerationApi and AdminApi on
 * every call. Because nothing is cached here, a service registered or removed in its holder shows
 * up on the next call. Optional services answer empty when unregistered, except audit(), reloads()
 * and notifications(), which throw instead. A registered instance is reached through
 * TorvarenProvider.get().
 */
package net.torvaren.api;

import java.util.Optional;
import java.util.Set;

import net.torvaren.api.admin.AdminApi;
import net.torvaren.api.admin.AuditService;
import net.torvaren.api.admin.MaintenanceService;
import net.torvaren.api.admin.NotificationService;
import net.torvaren.api.admin.PlatformApi;
import net.torvaren.api.admin.ReloadService;
import net.torvaren.api.admin.UpdateService;
import net.torvaren.api.brand.Branding;
import net.torvaren.api.cosmetics.CosmeticApi;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.joinme.JoinMeApi;
import net.torvaren.api.joinme.JoinMeService;
import net.torvaren.api.level.LevelApi;
import net.torvaren.api.level.LevelService;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.moderation.AltService;
import net.torvaren.api.moderation.ChatFilterService;
import net.torvaren.api.moderation.ModerationApi;
import net.torvaren.api.moderation.PunishmentService;
import net.torvaren.api.moderation.PunishmentTemplates;
import net.torvaren.api.moderation.ReportService;
import net.torvaren.api.nick.NickApi;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.player.PlayerApi;
import net.torvaren.api.player.PlayerService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.queue.QueueApi;
import net.torvaren.api.queue.QueueService;
import net.torvaren.api.reward.DailyRewardService;
import net.torvaren.api.reward.RewardApi;
import net.torvaren.api.reward.VoteService;
import net.torvaren.api.server.GameStateService;
import net.torvaren.api.server.NetworkConnector;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerStatusService;
import net.torvaren.api.skin.SkinFaceApi;
import net.torvaren.api.skin.SkinFaces;
import net.torvaren.api.social.ClanService;
import net.torvaren.api.social.FriendService;
import net.torvaren.api.social.PartyService;
import net.torvaren.api.social.SocialApi;
import net.torvaren.api.staff.StaffModeApi;
import net.torvaren.api.staff.StaffModeService;
import net.torvaren.api.stats.StatsApi;
import net.torvaren.api.stats.StatsService;
import net.torvaren.api.storage.DataStorage;
import net.torvaren.api.storage.StorageApi;
import net.torvaren.api.vanish.VanishApi;
import net.torvaren.api.vanish.VanishService;

/**
 * Entrypoint to the TORVAREN services.
 *
 * <p>Core services are abstract methods; the optional services are reached
 * through {@code default} methods that read the matching API holders.</p>
 */
public interface Torvaren {

    /** Identifier of this server. */
    String serverId();

    /** Branding configured by the network. */
    Branding branding();

    /**
     * The core services below have no default, so every implementation must supply them; unlike
     * the optional ones, their return types are not wrapped in Optional.
     */
    ProfileService profiles();

    EconomyService economy();

    LocaleService locale();

    MessageBus messageBus();

    ServerDirectory servers();

    ServerStatusService serverStatus();

    GameStateService gameState();

    NetworkConnector connector();

    PunishmentService punishments();

    EventBus events();

    /** IDs of all optional systems enabled on this server. */
    Set<String> enabledSystems();

    /** Whether the given optional system is enabled on this server. */
    default boolean systemEnabled(String systemId) {
        // Relies on the contains of whatever set the implementation returns, so no trimming or
        // case folding happens here; for example, systemEnabled(TorvarenSystems.LEVELS) looks up
        // "levels".
        return enabledSystems().contains(systemId);
    }

    default PlayerService players() {
        // Returns the holder's service directly rather than an Optional, so what happens when
        // nothing is registered is decided by PlayerApi.get().
        return PlayerApi.get();
    }

    // --- Optional services (empty unless registered) ---

    default Optional<FriendService> friends() {
        // Each optional accessor below only forwards to its holder, so the answer reflects the
        // holder's registration at call time, not when this instance was created.
        return SocialApi.friends();
    }

    default Optional<PartyService> parties() {
        return SocialApi.parties();
    }

    default Optional<ClanService> clans() {
        return SocialApi.clans();
    }

    default Optional<ReportService> reports() {
        return ModerationApi.reports();
    }

    default Optional<PunishmentTemplates> punishmentTemplates() {
        return ModerationApi.templates();
    }

    default Optional<ChatFilterService> chatFilter() {
        return ModerationApi.chatFilter();
    }

    default Optional<AltService> alts() {
        return ModerationApi.alts();
    }

    default Optional<LevelService> levels() {
        return LevelApi.service();
    }

    default Optional<VanishService> vanish() {
        return VanishApi.service();
    }

    default Optional<StaffModeService> staffMode() {
        return StaffModeApi.staffMode();
    }

    default Optional<NickService> nicks() {
        return NickApi.service();
    }

    default Optional<StatsService> stats() {
        return StatsApi.service();
    }

    default Optional<DailyRewardService> dailyRewards() {
        return RewardApi.daily();
    }

    default Optional<VoteService> votes() {
        return RewardApi.votes();
    }

    default Optional<QueueService> queue() {
        return QueueApi.service();
    }

    default Optional<JoinMeService> joinMe() {
        return JoinMeApi.service();
    }

    default Optional<CosmeticService> cosmetics() {
        return CosmeticApi.service();
    }

    /** Skin faces; empty while no provider is registered. */
    default Optional<SkinFaces> skinFaces() {
        return SkinFaceApi.service();
    }

    /** The data adapter. */
    default DataStorage storage() {
        // Like players(), this returns the adapter directly rather than an Optional, so absence
        // handling is left to StorageApi.get().
        return StorageApi.get();
    }

    /**
     * The network audit trail.
     *
     * @throws IllegalStateException if no audit service is registered
     */
    default AuditService audit() {
        // orElseThrow with AdminApi::missing turns an empty holder into the documented
        // IllegalStateException; the exception is only built when the audit service is absent.
        return AdminApi.audit().orElseThrow(AdminApi::missing);
    }

    /** Maintenance switches; empty while no maintenance service is registered. */
    default Optional<MaintenanceService> maintenance() {
        // Unlike audit(), maintenance stays Optional, so callers must handle the empty case
        // themselves.
        return AdminApi.maintenance();
    }

    /**
     * Reloading the configuration.
     *
     * @throws IllegalStateException if no reload service is registered
     */
    default ReloadService reloads() {
        // Uses PlatformApi's own missing(), so the failure message names the platform API rather
        // than the admin API.
        return PlatformApi.reloads().orElseThrow(PlatformApi::missing);
    }

    /** Update checks; empty while no update service is registered. */
    default Optional<UpdateService> updates() {
        return PlatformApi.updates();
    }

    /**
     * Network-wide staff alerts and staff chat.
     *
     * @throws IllegalStateException if no notification service is registered
     */
    default NotificationService notifications() {
        // Follows the same pattern as audit(): an unregistered notification service raises
        // AdminApi.missing() instead of returning empty.
        return AdminApi.notifications().orElseThrow(AdminApi::missing);
    }
}
