/*
 * A Runnable that, on each pass, walks the online players and saves only profiles already in the
 * cache, never waiting for the saves. Failures are handled wherever the returned future completes,
 * and they are only logged, with nothing retried.
 */
package net.torvaren.core.task;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.logging.Level;

import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.entity.Player;

/**
 * A periodic safety save: each online player's cached profile is written
 * back through the profile service, and failures are logged as warnings.
 */
@Singleton
public final class PeriodicSaveTask implements Runnable {

    private final TorvarenCorePlugin plugin;
    private final ProfileService profiles;

    /**
     * Creates the task.
     *
     * @param plugin   the plugin whose server and logger are used
     * @param profiles the service whose profiles are persisted
     */
    @Inject
    public PeriodicSaveTask(TorvarenCorePlugin plugin, ProfileService profiles) {
        this.plugin = plugin;
        this.profiles = profiles;
    }

    @Override
    public void run() {
        for (var player : plugin.getServer().getOnlinePlayers()) {
            // getCached does not load; a player whose profile is not cached is skipped on this
            // pass.
            profiles.getCached(player.getUniqueId()).ifPresent(profile ->
                    profiles.save(profile).whenComplete((unused, error) -> {
                        if (error != null) {
                            plugin.getLogger().log(Level.WARNING,
                                    "Periodic profile save failed for " + profile.getName(), error);
                        }
                    }));
        }
    }
}
