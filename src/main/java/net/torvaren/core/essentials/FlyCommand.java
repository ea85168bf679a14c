/*
 * Toggles whether a player may fly, chosen by support.target from the first argument under the
 * "others" permission. Turning it off also ends a flight in progress. Flight toggled here is
 * released from VanishService, so an unvanish later does not take it away. The target is told,
 * and a different sender gets the "-other" variant of the same key.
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

/** {@code /fly [player]} — toggle flight. */
@Singleton
public final class FlyCommand implements TabExecutor {

    private final EssentialsSupport support;

    @Inject
    public FlyCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!support.allowed(sender, EssentialsFeature.FLY.permission())) {
            return true;
        }
        if (args.length == 0 && !(sender instanceof Player)) {
            support.send(sender, "essentials.fly.usage");
            return true;
        }
        Optional<Player> target = support.target(sender, args, 0, EssentialsFeature.FLY.permission("others"));
        if (target.isEmpty()) {
            return true;
        }
        Player player = target.get();
        boolean on = !player.getAllowFlight();
        player.setAllowFlight(on);
        if (!on) {
            player.setFlying(false);
        }
        support.vanish().releaseFlight(player);

        String key = on ? "essentials.fly.enabled" : "essentials.fly.disabled";
        support.send(player, key);
        if (!EssentialsSupport.same(sender, player)) {
            support.send(sender, key + "-other", Placeholder.unparsed("player", player.getName()));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && sender.hasPermission(EssentialsFeature.FLY.permission("others"))) {
            return support.names(sender, args[0]);
        }
        return List.of();
    }
}
