/*
 * Reacts to the login check on this server and turns a full-server kick into an allowed login for
 * players with a bypass permission. It looks up this server's id in the directory to find its
 * group, then accepts any of three permissions: the global bypass permission, one for this
 * server's lowercased id, or one for its group. It changes nothing for any other login result and
 * never denies a login.
 */
package net.torvaren.core.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Lets permitted players into a full server.
 *
 * <p>Only a {@link PlayerLoginEvent.Result#KICK_FULL} result is turned into an allow; every other
 * login result is left untouched.
 */
@Singleton
public final class QueueBypassListener implements Listener {

    private final CoreConfig config;
    private final ServerDirectory directory;

    @Inject
    public QueueBypassListener(CoreConfig config, ServerDirectory directory) {
        this.config = config;
        this.directory = directory;
    }

    /**
     * HIGH priority runs after handlers at lower priorities that may have set the full result;
     * handlers at HIGHEST or MONITOR can still change the outcome afterwards.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(PlayerLoginEvent event) {
        // Only a full-server kick is handled; bans, whitelist kicks and allowed logins pass
        // through unchanged.
        if (event.getResult() != PlayerLoginEvent.Result.KICK_FULL) {
            return;
        }
        Player player = event.getPlayer();
        String server = config.serverId();
        // A server missing from the directory yields an empty group, which skips the group
        // permission check below.
        String group = directory.byName(server).map(NetworkServer::group).orElse("");

        // A server-specific permission works even when the server has no known group.
        boolean allowed = player.hasPermission("torvaren.queue.bypass")
                || player.hasPermission("torvaren.queue.bypass." + server.toLowerCase(Locale.ROOT))
                || (!group.isEmpty() && player.hasPermission("torvaren.queue.bypass." + group));
        // For example, server id "Lobby-1" in group "lobby" accepts "torvaren.queue.bypass",
        // "torvaren.queue.bypass.lobby-1" or "torvaren.queue.bypass.lobby".
        if (allowed) {
            event.allow();
        }
    }
}
