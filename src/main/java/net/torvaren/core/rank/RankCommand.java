/*
 * /rank <player> [group] for holders of torvaren.rank.admin while LuckPerms is installed. With a
 * name alone it shows the player's primary LuckPerms group; with a group it makes that group the
 * player's only parent and primary group and saves the user, so prefix, colours and weight follow
 * in chat and tab list. The user is loaded and saved through LuckPerms asynchronously and the
 * replies are delivered on the main thread.
 */
package net.torvaren.core.rank;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.command.CommandSupport;
import net.torvaren.core.permission.CorePermissions;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/** Shows and sets a player's LuckPerms group. */
public final class RankCommand implements TabExecutor {

    private final CommandSupport support;

    public RankCommand(TorvarenCorePlugin plugin, LocaleService locale, ProfileService profiles, CoreConfig config) {
        this.support = new CommandSupport(plugin, locale, profiles, config);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(CorePermissions.RANK_ADMIN)) {
            support.send(sender, "general.no-permission");
            return true;
        }
        if (args.length < 1 || args.length > 2) {
            support.send(sender, "rank.usage");
            return true;
        }
        LuckPerms luckPerms = LuckPermsProvider.get();
        Group group = args.length == 2 ? luckPerms.getGroupManager().getGroup(args[1].toLowerCase(Locale.ROOT)) : null;
        if (args.length == 2 && group == null) {
            support.send(sender, "rank.unknown-group", Placeholder.unparsed("group", args[1]));
            return true;
        }
        support.target(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                support.send(sender, "general.player-not-found", Placeholder.unparsed("player", args[0]));
                return;
            }
            CommandSupport.Target target = found.get();
            if (group == null) {
                luckPerms.getUserManager().loadUser(target.uuid())
                        .thenAccept(user -> reply(sender, "rank.info", target, user.getPrimaryGroup()))
                        .exceptionally(error -> support.failed("read the rank of " + target.name(), error));
                return;
            }
            luckPerms.getUserManager().modifyUser(target.uuid(), user -> {
                        // The group replaces every other parent, so it is the rank the player shows.
                        user.data().clear(NodeType.INHERITANCE::matches);
                        user.data().add(InheritanceNode.builder(group).build());
                        user.setPrimaryGroup(group.getName());
                    })
                    .thenRun(() -> reply(sender, "rank.set", target, group.getName()))
                    .exceptionally(error -> support.failed("set the rank of " + target.name(), error));
        });
        return true;
    }

    private void reply(CommandSender sender, String key, CommandSupport.Target target, String group) {
        support.send(sender, key, Placeholder.unparsed("player", target.name()), Placeholder.unparsed("group", group));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(CorePermissions.RANK_ADMIN)) {
            return List.of();
        }
        return switch (args.length) {
            case 1 -> CommandSupport.onlineNames(args[0]);
            case 2 -> LuckPermsProvider.get().getGroupManager().getLoadedGroups().stream()
                    .map(Group::getName)
                    .filter(name -> name.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .sorted()
                    .toList();
            default -> List.of();
        };
    }
}
