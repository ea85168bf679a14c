/*
 * Sets the time or the weather of one world: /day and /night belong to the time feature, /sun,
 * /rain and /thunder to the weather feature, picked by the command name. The world is the one
 * named in the first argument, else the sender's own, and for the console the first (main) world.
 * The sender is told what was set and in which world.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /day}, {@code /night}, {@code /sun}, {@code /rain} and {@code /thunder [world]}. */
@Singleton
public final class WorldCommand implements TabExecutor {

    private static final long DAY = 1000;
    private static final long NIGHT = 13000;

    private final EssentialsSupport support;

    @Inject
    public WorldCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        EssentialsFeature feature = name.equals("day") || name.equals("night")
                ? EssentialsFeature.TIME : EssentialsFeature.WEATHER;
        if (!support.allowed(sender, feature.permission())) {
            return true;
        }
        World world = args.length > 0 ? support.plugin().getServer().getWorld(args[0])
                : sender instanceof Player player ? player.getWorld()
                : support.plugin().getServer().getWorlds().getFirst();
        if (world == null) {
            support.send(sender, "essentials.world-not-found", Placeholder.unparsed("world", args[0]));
            return true;
        }
        switch (name) {
            case "day" -> world.setTime(DAY);
            case "night" -> world.setTime(NIGHT);
            case "sun" -> {
                world.setStorm(false);
                world.setThundering(false);
            }
            case "rain" -> {
                world.setStorm(true);
                world.setThundering(false);
            }
            default -> {
                world.setStorm(true);
                world.setThundering(true);
            }
        }
        support.send(sender, "essentials." + feature.key() + "." + name, Placeholder.unparsed("world", world.getName()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return EssentialsSupport.filter(support.plugin().getServer().getWorlds().stream()
                    .map(World::getName).toList(), args[0]);
        }
        return List.of();
    }
}
