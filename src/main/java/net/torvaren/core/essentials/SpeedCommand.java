/*
 * Sets a player's fly speed if they are flying at that moment, otherwise their walk speed, from a
 * level parsed by SpeedLevels. The level is the first argument, and an optional second one names
 * the target under the "others" permission. SpeedLevels.value turns the level into the float
 * applied for the current mode. The target is told the new speed, and a different sender gets the
 * "-other" variant of the same key.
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

/** Sets how fast a player walks or, while flying, flies. */
@Singleton
public final class SpeedCommand implements TabExecutor {

    private static final List<String> LEVELS = List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "reset");

    private final EssentialsSupport support;

    @Inject
    public SpeedCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!support.allowed(sender, EssentialsFeature.SPEED.permission())) {
            return true;
        }
        // One or two arguments are accepted; zero, three or more, or an unparseable level all give
        // the usage message before any target lookup.
        Optional<Integer> level = args.length == 0 || args.length > 2
                ? Optional.empty() : SpeedLevels.parse(args[0]);
        if (level.isEmpty()) {
            support.send(sender, "essentials.speed.usage");
            return true;
        }
        // The target name is read from position 1, after the level.
        Optional<Player> target = support.target(sender, args, 1, EssentialsFeature.SPEED.permission("others"));
        if (target.isEmpty()) {
            return true;
        }
        Player player = target.get();
        // Flying is read once, so the same mode picks the setter, the value conversion and the
        // message key.
        boolean flying = player.isFlying();
        float value = SpeedLevels.value(level.get(), flying);
        if (flying) {
            player.setFlySpeed(value);
        } else {
            player.setWalkSpeed(value);
        }

        // The message shows the parsed level number, not the float that was applied.
        String shown = String.valueOf(level.get());
        String key = flying ? "essentials.speed.fly" : "essentials.speed.walk";
        support.send(player, key, Placeholder.unparsed("speed", shown));
        if (!EssentialsSupport.same(sender, player)) {
            support.send(sender, key + "-other",
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("speed", shown));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Level suggestions need no "others" permission; that permission only gates the player
            // names offered in the second position.
            return EssentialsSupport.filter(LEVELS, args[0]);
        }
        if (args.length == 2 && sender.hasPermission(EssentialsFeature.SPEED.permission("others"))) {
            return support.names(sender, args[1]);
        }
        return List.of();
    }
}
