/*
 * Keeps a player's cached profile tied to the fate of the connection. The async pre-login handler
 * loads the profile and blocks for up to ten seconds. Three MONITOR-priority handlers unload it
 * whenever a later stage denies the connection, so a denied login leaves no profile cached. On
 * join the listener refreshes permission snapshots, announces the player in each recipient's
 * language and hands off to the tablist. On quit it tears down sidebar, tablist, board and
 * snapshot state, then saves and unloads the profile.
 */
package net.torvaren.core.profile;

import com.destroystokyo.paper.event.player.PlayerClientOptionsChangeEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerConnection;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.ModuleState;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.permission.PermissionSnapshots;
import net.torvaren.core.scoreboard.PlayerBoards;
import net.torvaren.core.scoreboard.SidebarManager;
import net.torvaren.core.tablist.TablistManager;
import net.torvaren.core.vanish.VanishService;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Drives the profile lifecycle around a connection: loads the profile before login,
 * discards it when the login is denied, and handles join, quit and client locale
 * changes.
 */
@Singleton
public final class ConnectionListener implements Listener {

    /** How long the pre-login profile load may hold the login before it is denied. */
    private static final long LOAD_TIMEOUT_SECONDS = 10L;

    private final TorvarenCorePlugin plugin;
    private final ProfileService profiles;
    private final LocaleService locale;
    private final CoreConfig config;
    private final SidebarManager sidebar;
    private final TablistManager tablist;
    private final PlayerBoards boards;
    private final PermissionSnapshots snapshots;
    private final ModuleState modules;
    private final VanishService vanish;

    @Inject
    public ConnectionListener(
        final TorvarenCorePlugin plugin,
        final ProfileService profiles,
        final LocaleService locale,
        final CoreConfig config,
        final SidebarManager sidebar,
        final TablistManager tablist,
        final PlayerBoards boards,
        final PermissionSnapshots snapshots,
        final ModuleState modules,
        final VanishService vanish
    ) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.locale = locale;
        this.config = config;
        this.sidebar = sidebar;
        this.tablist = tablist;
        this.boards = boards;
        this.snapshots = snapshots;
        this.modules = modules;
        this.vanish = vanish;
    }

    /** Loads the joining profile, denying the login if loading fails or takes too long. */
    @EventHandler
    public void onPreLogin(final AsyncPlayerPreLoginEvent event) {
        // A login already denied by an earlier listener gets no profile load, so there is nothing
        // to wait for.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        try {
            // Blocking is acceptable here because this event is fired off the main thread; the
            // wait is capped at LOAD_TIMEOUT_SECONDS.
            this.profiles.load(event.getUniqueId(), event.getName()).get(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (final InterruptedException interrupted) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // up the stack still see it.
            Thread.currentThread().interrupt();
            disallow(event);
        } catch (final ExecutionException | TimeoutException failure) {
            disallow(event);
        }
    }

    /** Pairs with {@link #onPreLogin}: whatever denied the connection discards the profile it loaded. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLoginResult(final AsyncPlayerPreLoginEvent event) {
        // MONITOR runs after every other priority, so this sees the final result, including a
        // denial by this class's own disallow or by another plugin after the load succeeded.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            discard(event.getUniqueId());
        }
    }

    /** Discards the profile of a connection denied at the login validation gate. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onValidateLogin(final PlayerConnectionValidateLoginEvent event) {
        if (event.isAllowed()) {
            return;
        }
        // With no identifiable profile there is nothing to discard.
        final UUID uuid = connectionUuid(event.getConnection());
        if (uuid != null) {
            discard(uuid);
        }
    }

    /** Discards the profile of a connection denied at the login event. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLoginResult(final PlayerLoginEvent event) {
        // Covers a denial at the later login stage, after pre-login already loaded the profile.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            discard(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        this.snapshots.refresh(player);
        if (this.modules.enabled("join-messages")) {
            // Clearing the vanilla message leaves only the localized broadcast below.
            event.joinMessage(null);
            // A vanished player is not announced.
            if (!this.vanish.vanished(player)) {
                // The excluded id is null, so the joining player also receives the message.
                // hasPlayedBefore picks the first-join text for newcomers.
                broadcast(player.hasPlayedBefore() ? "join.message" : "join.first-message", player.getName(), null);
            }
        } else if (this.vanish.vanished(player)) {
            // Even with the join-messages module off, the vanilla announcement would
            // otherwise name a vanished player.
            event.joinMessage(null);
        }
        // Tablist handling is gated by its module, while the snapshot refresh above always runs.
        if (this.modules.enabled("tablist")) {
            this.tablist.handleJoin(player);
        }
    }

    /**
     * Moves the profile to the language the client reports, unless the player's
     * {@code locale-override} setting is enabled. Players without a cached profile
     * are ignored.
     */
    @EventHandler
    public void onClientOptions(final PlayerClientOptionsChangeEvent event) {
        // A null or empty client locale yields an empty language, and no profile change is made.
        final String language = languageOf(event.getLocale());
        if (language.isEmpty()) {
            return;
        }
        this.profiles.getCached(event.getPlayer().getUniqueId()).ifPresent(profile -> {
            // parseBoolean is false for a missing value or anything other than "true" in any case,
            // so players follow the client language unless they opted out.
            if (!Boolean.parseBoolean(profile.getSettings().get("locale-override"))) {
                profile.setLocale(language);
            }
        });
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        if (this.modules.enabled("join-messages")) {
            event.quitMessage(null);
            if (!this.vanish.vanished(player)) {
                // The quitting player is excluded by UUID, since they are leaving.
                broadcast("quit.message", player.getName(), player.getUniqueId());
            }
        } else if (this.vanish.vanished(player)) {
            // Same reasoning as onJoin: stays silent even when the module is off.
            event.quitMessage(null);
        }
        // Sidebar, board and snapshot cleanup run whatever modules are enabled; only the tablist
        // is gated.
        this.sidebar.handleQuit(player);
        if (this.modules.enabled("tablist")) {
            this.tablist.handleQuit(player);
        }
        this.boards.remove(player.getUniqueId());
        this.snapshots.forget(player.getUniqueId());
        // Saves and drops the cached profile asynchronously; failures are only logged.
        this.profiles.unload(player.getUniqueId()).whenComplete((unused, throwable) -> {
            if (throwable != null) {
                this.plugin.getLogger().log(
                    Level.WARNING,
                    "Could not save profile of " + player.getName() + " on quit",
                    throwable
                );
            }
        });
    }

    private void broadcast(final String key, final String playerName, final java.util.UUID excluded) {
        // unparsed inserts the name as literal text, so characters in a player name are never read
        // as MiniMessage tags.
        final TagResolver name = Placeholder.unparsed("player", playerName);
        for (final Player online : this.plugin.getServer().getOnlinePlayers()) {
            // equals(null) is false, so a null exclusion skips nobody.
            if (online.getUniqueId().equals(excluded)) {
                continue;
            }
            // Each recipient's message is rendered in that recipient's own language.
            online.sendMessage(this.locale.render(key, PlayerLocales.of(online, this.profiles), name));
        }
        // The console has no profile language, so it hears the configured default locale.
        this.plugin.getServer().getConsoleSender()
            .sendMessage(this.locale.render(key, Locale.forLanguageTag(this.config.defaultLocale()), name));
    }

    /** Unloads a profile loaded for a login that was denied. */
    private void discard(final java.util.UUID uuid) {
        this.profiles.unload(uuid).whenComplete((unused, throwable) -> {
            if (throwable != null) {
                this.plugin.getLogger().log(
                    Level.WARNING,
                    "Could not discard profile of " + uuid + " after denied login",
                    throwable
                );
            }
        });
    }

    private void disallow(final AsyncPlayerPreLoginEvent event) {
        // KICK_OTHER denies the login. The text uses the configured default locale because the
        // player's profile, and with it the player's language, was not loaded.
        event.disallow(
            AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
            this.locale.render("join.profile-error", Locale.forLanguageTag(this.config.defaultLocale()))
        );
    }

    /**
     * The UUID of the profile behind a pre-play connection; null for a login connection
     * without an authenticated profile or for any other kind of connection.
     */
    private static java.util.UUID connectionUuid(final PlayerConnection connection) {
        if (connection instanceof final PlayerLoginConnection login) {
            // A login connection has no authenticated profile before authentication finishes,
            // which gives null here.
            return login.getAuthenticatedProfile() == null ? null : login.getAuthenticatedProfile().getId();
        }
        if (connection instanceof final PlayerConfigurationConnection configured) {
            return configured.getProfile().getId();
        }
        return null;
    }

    /** The lower-cased language part of a client locale string ({@code en_US} becomes {@code en}). */
    private static String languageOf(final String clientLocale) {
        if (clientLocale == null || clientLocale.isEmpty()) {
            return "";
        }
        // Only an underscore after the first character splits the string. "en_US" gives "en", "DE"
        // gives "de", and "_x" stays "_x".
        final int separator = clientLocale.indexOf('_');
        final String language = separator > 0 ? clientLocale.substring(0, separator) : clientLocale;
        return language.toLowerCase(Locale.ROOT);
    }
}
