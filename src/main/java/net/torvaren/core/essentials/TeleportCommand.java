/*
 * Brings players to the sender: /tpall every online player who is not vanished, /tphere one player
 * the sender can see. The command name picks the feature, with any name other than "tpall"
 * treated as tphere. Each player brought is told who brought them, and the sender gets a count or
 * the name.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /tpall} and {@code /tphere <player>} — teleport players to the sender. */
@Singleton
public final class TeleportCommand implements TabExecutor {

    private final EssentialsSupport support;

    @Inject
    public TeleportCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean all = command.getName().equalsIgnoreCase("tpall");
        EssentialsFeature feature = all ? EssentialsFeature.TPALL : EssentialsFeature.TPHERE;
        Optional<Player> self = support.self(sender);
        if (self.isEmpty() || !support.allowed(sender, feature.permission())) {
            return true;
        }
        Player player = self.get();
        if (all) {
            int count = 0;
            for (Player other : List.copyOf(support.plugin().getServer().getOnlinePlayers())) {
                if (!other.equals(player) && !support.vanish().vanished(other)) {
                    bring(player, other);
                    count++;
                }
            }
            support.send(player, "essentials.tpall.done", Placeholder.unparsed("count", String.valueOf(count)));
            return true;
        }
        if (args.length != 1) {
            support.send(player, "essentials.tphere.usage");
            return true;
        }
        Optional<Player> target = support.find(player, args[0]);
        if (target.isEmpty()) {
            support.send(player, "general.player-not-found", Placeholder.unparsed("player", args[0]));
            return true;
        }
        bring(player, target.get());
        support.send(player, "essentials.tphere.done", Placeholder.unparsed("player", target.get().getName()));
        return true;
    }

    private void bring(Player to, Player other) {
        other.teleport(to.getLocation());
        support.send(other, "essentials.tphere.teleported", Placeholder.unparsed("player", to.getName()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && command.getName().equalsIgnoreCase("tphere")) {
            return support.names(sender, args[0]);
        }
        return List.of();
    }
}
