/*
 * Keeps the proxy told of each player's operator flag and effective locale. Both are sent shortly
 * after join, and the locale is sent again after a client locale change. After any op or deop
 * command from a player or the console, every online player's operator flag is sent. Each report
 * is delayed through the scheduler and skips players who have gone offline.
 */
package net.torvaren.core.moderation;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.server.ServerCommandEvent;

/** Reports Bukkit operator status and player locales to the proxy. */
@Singleton
public final class OperatorReporter implements Listener {
    /**
     * Join reports wait 20 ticks, one second at the standard 20 ticks per second.
     */
    private static final long JOIN_DELAY_TICKS = 20L;
    /** Delay before re-reporting after an op/deop command or a locale change. */
    private static final long COMMAND_DELAY_TICKS = 2L;

    private final TorvarenCorePlugin plugin;
    private final ModerationChannel channel;
    private final ProfileService profiles;

    /** Creates the Paper operator reporter. */
    @Inject
    public OperatorReporter(
            TorvarenCorePlugin plugin, ModerationChannel channel, ProfileService profiles) {
        this.plugin = plugin;
        this.channel = channel;
        this.profiles = profiles;
    }

    /**
     * Sends one player's effective locale: the profile locale while the override setting is
     * enabled, otherwise the client locale.
     */
    public void reportLocale(Player player) {
        // Also notifies the channel's in-process locale listener, if one is registered, before
        // messaging the proxy.
        channel.sendLocale(player, PlayerLocales.of(player, profiles));
    }

    /** Reports the new locale two ticks later if the player is still online. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLocaleChange(PlayerLocaleChangeEvent event) {
        Player player = event.getPlayer();
        // The player is captured now and checked for being online only when the task runs, two
        // ticks later.
        plugin.getServer()
                .getScheduler()
                .runTaskLater(
                        plugin,
                        () -> {
                            if (player.isOnline()) {
                                reportLocale(player);
                            }
                        },
                        COMMAND_DELAY_TICKS);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Report operator status and locale a short while after joining, if still online.
        plugin.getServer()
                .getScheduler()
                .runTaskLater(
                        plugin,
                        () -> {
                            if (player.isOnline()) {
                                channel.sendOperator(player);
                                reportLocale(player);
                            }
                        },
                        JOIN_DELAY_TICKS);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // The first character, normally the slash, is removed, so "/op Steve" is checked as "op
        // Steve".
        refreshIfOperatorCommand(event.getMessage().substring(1));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsoleCommand(ServerCommandEvent event) {
        refreshIfOperatorCommand(event.getCommand());
    }

    private void refreshIfOperatorCommand(String command) {
        // ROOT lower-casing makes "OP Steve" match like "op Steve". Only op or deop followed by a
        // space qualifies, plain or with the "minecraft:" prefix.
        String lower = command.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("op ")
                && !lower.startsWith("deop ")
                && !lower.startsWith("minecraft:op ")
                && !lower.startsWith("minecraft:deop ")) return;
        // These events fire before the command runs, so the two-tick wait lets op or deop take
        // effect before isOp is read. Every online player is reported, since the target name is
        // not parsed.
        plugin.getServer()
                .getScheduler()
                .runTaskLater(
                        plugin,
                        () -> plugin.getServer().getOnlinePlayers().forEach(channel::sendOperator),
                        COMMAND_DELAY_TICKS);
    }
}
