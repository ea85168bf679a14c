/*
 * Wires the backend side of the network APIs. register starts the proxy link and builds one remote
 * service per API around that link; the report and template services share one moderation catalog.
 * It then publishes each service on its static API holder and on the Bukkit services manager, and
 * registers this object as a listener last. The catalog field is written by register and read by
 * onJoin, so onJoin does nothing until register has run. unregister clears the static holders.
 */
package net.torvaren.core.remote;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Clock;

import net.torvaren.api.admin.AdminApi;
import net.torvaren.api.admin.AuditService;
import net.torvaren.api.admin.MaintenanceService;
import net.torvaren.api.admin.NotificationService;
import net.torvaren.api.moderation.AltService;
import net.torvaren.api.moderation.ModerationApi;
import net.torvaren.api.moderation.PunishmentTemplates;
import net.torvaren.api.moderation.ReportService;
import net.torvaren.api.nick.NickApi;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.queue.QueueApi;
import net.torvaren.api.queue.QueueService;
import net.torvaren.api.reward.RewardApi;
import net.torvaren.api.reward.VoteService;
import net.torvaren.api.storage.DataStorage;
import net.torvaren.api.storage.StorageApi;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.social.BackendFriendService;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.network.ModerationCatalog;
import net.torvaren.shared.network.QueueCalls;
import net.torvaren.shared.network.RemoteAlts;
import net.torvaren.shared.network.RemoteAudit;
import net.torvaren.shared.network.RemoteMaintenance;
import net.torvaren.shared.network.RemoteNotifications;
import net.torvaren.shared.network.RemoteReports;
import net.torvaren.shared.network.RemoteTemplates;
import net.torvaren.shared.network.RemoteVotes;
import net.torvaren.shared.platform.CoreServices;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Registers the backend APIs on the API holders and the Bukkit services
 * manager: data storage, moderation reports, punishment templates, alts, audit,
 * notifications, maintenance, votes and the queue. Most of them reach the proxy
 * over {@link PaperProxyLink}. The nick API is registered only when a nick
 * service is given.
 */
@Singleton
public final class BackendApis implements Listener {

    /**
     * Delay before a stale catalog is refreshed after a join. At the server's normal 20 ticks per
     * second this is two seconds.
     */
    private static final long CATALOG_DELAY_TICKS = 40L;

    private final TorvarenCorePlugin plugin;
    private final CoreServices services;
    private final CoreConfig config;
    private final PaperProxyLink link;
    /**
     * Set once by register and null before that. onJoin checks for null, so a join before register
     * schedules nothing.
     */
    private ModerationCatalog catalog;

    @Inject
    public BackendApis(TorvarenCorePlugin plugin, CoreServices services, CoreConfig config, PaperProxyLink link) {
        this.plugin = plugin;
        this.services = services;
        this.config = config;
        this.link = link;
    }

    /** Starts the proxy link and registers every API service. */
    public void register(NickService nicks) {
        // The link is started before any service is built or published, so its answer and event
        // handlers are in place before the first call can go out through an API holder.
        link.start();
        // One catalog is shared by the report and template services below and by onJoin.
        this.catalog = new ModerationCatalog(link, Clock.systemUTC());
        DataStorage storage = services.dataStorage();
        // Wraps the locally provided audit service together with the link. The third argument is
        // derived from the configured storage mode.
        AuditService audit = new RemoteAudit(
                services.auditService(), link, BackendFriendService.sharedStorage(config.storageMode()));
        // Each of these services reaches the proxy only through the shared link.
        MaintenanceService maintenance = new RemoteMaintenance(link);
        NotificationService notifications = new RemoteNotifications(link);
        ReportService reports = new RemoteReports(link, catalog);
        PunishmentTemplates templates = new RemoteTemplates(link, catalog);
        AltService alts = new RemoteAlts(link);
        VoteService votes = new RemoteVotes(link);
        QueueService queue = new QueueCalls(link);
        // The static holders are filled first, so code that reads StorageApi, AdminApi and the
        // others finds the services. The same instances then go to the services manager at Normal
        // priority, for plugins that look them up there.
        StorageApi.register(storage);
        AdminApi.register(audit, maintenance, notifications);
        ModerationApi.registerReports(reports);
        ModerationApi.registerTemplates(templates);
        ModerationApi.registerAlts(alts);
        RewardApi.registerVotes(votes);
        QueueApi.register(queue);
        // These registrations are owned by plugin, so Bukkit drops them when the plugin is
        // disabled.
        ServicesManager manager = plugin.getServer().getServicesManager();
        manager.register(DataStorage.class, storage, plugin, ServicePriority.Normal);
        manager.register(AuditService.class, audit, plugin, ServicePriority.Normal);
        manager.register(MaintenanceService.class, maintenance, plugin, ServicePriority.Normal);
        manager.register(NotificationService.class, notifications, plugin, ServicePriority.Normal);
        manager.register(ReportService.class, reports, plugin, ServicePriority.Normal);
        manager.register(PunishmentTemplates.class, templates, plugin, ServicePriority.Normal);
        manager.register(AltService.class, alts, plugin, ServicePriority.Normal);
        manager.register(VoteService.class, votes, plugin, ServicePriority.Normal);
        manager.register(QueueService.class, queue, plugin, ServicePriority.Normal);
        // Without a nick service the NickApi holder is left as it was. unregister still calls
        // NickApi.unregister either way.
        if (nicks != null) {
            NickApi.register(nicks);
        }
        // Listener registration comes after catalog is set, so onJoin only runs once the services
        // exist.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** Clears the API holders again on shutdown. */
    public void unregister() {
        QueueApi.unregister();
        NickApi.unregister();
        ModerationApi.unregister();
        // Votes are cleared by registering null rather than through an unregister call.
        RewardApi.registerVotes(null);
        AdminApi.unregister();
        StorageApi.unregister();
    }

    /** Refreshes the catalog shortly after anyone joins, when it is stale. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Reading the field once keeps the null check, the staleness check and the scheduled
        // refresh on the same catalog instance.
        ModerationCatalog current = catalog;
        if (current != null && current.stale()) {
            // The refresh is delayed by CATALOG_DELAY_TICKS instead of running inside the join
            // event. Several joins within the delay may each schedule one refresh while the
            // catalog is still stale.
            plugin.getServer().getScheduler().runTaskLater(plugin, current::refreshWhenStale, CATALOG_DELAY_TICKS);
        }
    }
}
