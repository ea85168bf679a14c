/*
 * Handles the play command for one server group: it resolves the player's locale, checks that the
 * group exists in the server directory, and hands the trip to the queueing connector. The
 * connector's future completes later, and its result is passed back to the main thread through the
 * Bukkit scheduler, where answer turns it into a chat message. Tab completion offers the group
 * names known to the directory, filtered by what has been typed so far. The instance holds only
 * injected services and no per-player state.
 */
package net.torvaren.core.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.queue.QueueResult;
import net.torvaren.api.queue.QueueStatus;
import net.torvaren.api.queue.QueueTarget;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerGroup;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.status.QueueingConnector;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * `/play <group>`: sends the player to a server of that group, queueing when needed.
 */
@Singleton
public final class PlayCommand implements TabExecutor {

    private final TorvarenCorePlugin plugin;
    private final QueueingConnector connector;
    private final ServerDirectory directory;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public PlayCommand(
            TorvarenCorePlugin plugin,
            QueueingConnector connector,
            ServerDirectory directory,
            LocaleService locale,
            ProfileService profiles,
            CoreConfig config
    ) {
        this.plugin = plugin;
        this.connector = connector;
        this.directory = directory;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get their reply in the configured default locale,
        // because they have no profile to read a locale from.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(locale.render("general.players-only", Locale.forLanguageTag(config.defaultLocale())));
            return true;
        }

        // The locale is resolved once here and captured for the asynchronous answer, so a later
        // locale change does not affect that reply.
        Locale target = PlayerLocales.of(player, profiles);
        if (args.length != 1) {
            player.sendMessage(locale.render("play.usage", target));
            return true;
        }

        // The group is lowercased with the root locale, so both the lookup and the placeholder use
        // that form, for example "BedWars" becomes "bedwars".
        String group = args[0].toLowerCase(Locale.ROOT);
        // Unknown groups are rejected here, before the connector is ever asked to travel.
        if (directory.byGroup(group).isEmpty()) {
            player.sendMessage(locale.render("play.unknown-group", target, Placeholder.unparsed("group", group)));
            return true;
        }

        // Joins the queue or sends immediately; the answer is delivered on the main thread.
        connector.travel(player.getUniqueId(), QueueTarget.group(group)).thenAccept(result ->
                plugin.getServer().getScheduler().runTask(plugin, () -> answer(player, target, group, result)));
        // Every path returns true, so Bukkit never prints the command's own usage text on top of
        // these messages.
        return true;
    }

    private void answer(Player player, Locale target, String group, QueueResult result) {
        // The player may have left before the connector's future completed, so no message is sent
        // then.
        if (!player.isOnline()) {
            return;
        }
        // A waiting result or a NOT_LEADER status produces no message here.
        if (result.waiting() || result.status() == QueueStatus.NOT_LEADER) {
            return;
        }
        if (result.sent()) {
            // If the result names no server, the group name is shown instead; a server missing
            // from the directory is shown by its raw name.
            String server = result.server().orElse(group);
            String pretty = directory.byName(server).map(NetworkServer::displayName).orElse(server);
            player.sendMessage(locale.render("play.connecting", target, Placeholder.component("server", locale.format(pretty))));
        } else {
            // Every remaining result that was neither sent, waiting nor NOT_LEADER is reported as
            // no server being available.
            player.sendMessage(locale.render("play.no-server", target, Placeholder.unparsed("group", group)));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) {
            return List.of();
        }
        // The typed prefix is lowercased before matching, so "BE" matches "bedwars". Group names
        // are concatenated from both sources, then de-duplicated and sorted.
        String input = args[0].toLowerCase(Locale.ROOT);
        // Suggest the known groups plus the groups the servers belong to.
        return Stream.concat(
                        directory.groups().stream().map(ServerGroup::name),
                        directory.servers().stream().map(NetworkServer::group))
                .distinct()
                .filter(g -> g.startsWith(input))
                .sorted()
                .toList();
    }
}
