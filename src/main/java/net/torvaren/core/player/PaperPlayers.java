/*
 * Turns player tracking on and off and publishes the player service. enable registers the tracker
 * as a Bukkit listener and starts its channel hooks. It then makes the service available through
 * the PlayerApi facade and through Bukkit's services manager at normal priority. disable stops the
 * tracker and clears only the PlayerApi registration.
 */
package net.torvaren.core.player;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.torvaren.api.player.PlayerApi;
import net.torvaren.api.player.PlayerService;
import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.plugin.ServicePriority;

/**
 * Wires the {@link PlayerService} on the Paper side: registers the tracker and publishes the
 * service.
 */
@Singleton
public final class PaperPlayers {

    private final TorvarenCorePlugin plugin;
    private final PaperPlayerService service;
    private final PlayerTracker tracker;

    @Inject
    public PaperPlayers(TorvarenCorePlugin plugin, PaperPlayerService service, PlayerTracker tracker) {
        this.plugin = plugin;
        this.service = service;
        this.tracker = tracker;
    }

    /** Start tracking and publish the service through the API facade and Bukkit's services manager. */
    public PlayerService enable() {
        plugin.getServer().getPluginManager().registerEvents(tracker, plugin);
        tracker.start();
        PlayerApi.register(service);
        // Lets other plugins fetch the service from Bukkit's ServicesManager under
        // PlayerService.class.
        plugin.getServer().getServicesManager()
                .register(PlayerService.class, service, plugin, ServicePriority.Normal);
        return service;
    }

    /** Stop tracking and unregister the API facade. */
    public void disable() {
        tracker.stop();
        PlayerApi.unregister();
    }
}
