/*
 * Connects the nick manager to the player lifecycle. Pre-login prepares the nick, and two MONITOR
 * handlers discard that preparation when the login ends up denied, either at pre-login or at
 * connection validation. Join first rewrites a renamed join message to the plain one and then
 * applies the nick, and quit hands the player to the manager. The listener keeps no state of its
 * own.
 */
package net.torvaren.core.nick;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerConnection;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;

import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hooks nick handling into login, join and quit.
 *
 * <p>{@link #onPreLogin} prepares the nick; a login that ends up denied, either at pre-login or at
 * {@code onValidateLogin}, discards what was prepared.
 */
@Singleton
public final class NickListener implements Listener {

    /**
     * Translation keys for the plain and the renamed join message.
     */
    private static final String JOINED = "multiplayer.player.joined";
    private static final String JOINED_RENAMED = "multiplayer.player.joined.renamed";

    private final TorvarenCorePlugin plugin;
    private final NickManager nicks;

    @Inject
    public NickListener(TorvarenCorePlugin plugin, NickManager nicks) {
        this.plugin = plugin;
        this.nicks = nicks;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Logins that were already denied are not prepared.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        // A runtime failure is only logged, so the login continues without a prepared nick.
        try {
            nicks.handlePreLogin(event);
        } catch (RuntimeException exception) {
            // A failure here must not break the login.
            plugin.getLogger().log(Level.WARNING, "Could not prepare the nick of " + event.getName(), exception);
        }
    }

    /**
     * MONITOR runs after every other handler, so the final result decides whether the prepared
     * nick is discarded; this also covers denials made after onPreLogin ran.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLoginResult(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            nicks.discardLogin(event.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onValidateLogin(PlayerConnectionValidateLoginEvent event) {
        // Allowed logins keep what was prepared.
        if (event.isAllowed()) {
            return;
        }
        // Without a known UUID nothing can be discarded, so the preparation stays.
        UUID uuid = connectionUuid(event.getConnection());
        if (uuid != null) {
            nicks.discardLogin(uuid);
        }
    }

    /**
     * LOWEST runs before other join handlers, so those handlers already see the rewritten message
     * and a nicked player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // Runs first, so the join message never shows the former name.
        hideFormerName(event);
        nicks.handleJoin(event.getPlayer());
    }

    /**
     * MONITOR runs after the other quit handlers, which still see the player before the manager
     * handles the quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        nicks.handleQuit(event.getPlayer());
    }

    /** The player's UUID behind a connection, or null when it is not known. */
    private static UUID connectionUuid(PlayerConnection connection) {
        if (connection instanceof PlayerLoginConnection login) {
            // Before authentication the profile is null, which gives no UUID.
            return login.getAuthenticatedProfile() == null ? null : login.getAuthenticatedProfile().getId();
        }
        if (connection instanceof PlayerConfigurationConnection configuration) {
            return configuration.getProfile().getId();
        }
        return null;
    }

    /** Replaces the renamed join message with the plain one, so the former name is not shown. */
    private static void hideFormerName(PlayerJoinEvent event) {
        Component message = event.joinMessage();
        // Only a translatable renamed join message with arguments is rewritten; a custom message
        // or a removed (null) message is left alone.
        if (!(message instanceof TranslatableComponent translatable)
                || !JOINED_RENAMED.equals(translatable.key()) || translatable.arguments().isEmpty()) {
            return;
        }
        // The first argument is the player.
        event.joinMessage(translatable.key(JOINED).arguments(translatable.arguments().subList(0, 1)));
    }
}
