/*
 * Sets a player's game mode. /gamemode (alias /gm) takes the mode as its first argument, as a
 * number 0-3, a short letter or the full name; /gms, /gmc, /gma and /gmsp carry the mode in their
 * name (what follows "gm"), so for them the optional player comes first. The player is chosen by
 * support.target under the "others" permission. The target is told the new mode, and a different
 * sender gets the "-other" variant.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /gamemode <0-3|s|c|a|sp> [player]} and {@code /gms}, {@code /gmc}, {@code /gma}, {@code /gmsp}. */
@Singleton
public final class GameModeCommand implements TabExecutor {

    private static final Map<String, GameMode> MODES = Map.ofEntries(
            Map.entry("0", GameMode.SURVIVAL), Map.entry("s", GameMode.SURVIVAL), Map.entry("survival", GameMode.SURVIVAL),
            Map.entry("1", GameMode.CREATIVE), Map.entry("c", GameMode.CREATIVE), Map.entry("creative", GameMode.CREATIVE),
            Map.entry("2", GameMode.ADVENTURE), Map.entry("a", GameMode.ADVENTURE), Map.entry("adventure", GameMode.ADVENTURE),
            Map.entry("3", GameMode.SPECTATOR), Map.entry("sp", GameMode.SPECTATOR), Map.entry("spectator", GameMode.SPECTATOR));
    private static final List<String> NAMES = List.of("survival", "creative", "adventure", "spectator");

    private final EssentialsSupport support;

    @Inject
    public GameModeCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!support.allowed(sender, EssentialsFeature.GAMEMODE.permission())) {
            return true;
        }
        boolean shortcut = !command.getName().equalsIgnoreCase("gamemode");
        // For /gms and the like the mode is the part of the name after "gm", and the player is the
        // first argument; for /gamemode both move one place right.
        int index = shortcut ? 0 : 1;
        String word = shortcut ? command.getName().substring(2) : args.length > 0 ? args[0] : "";
        GameMode mode = MODES.get(word.toLowerCase(Locale.ROOT));
        if (mode == null || args.length > index + 1 || (args.length == index && !(sender instanceof Player))) {
            support.send(sender, "essentials.gamemode.usage");
            return true;
        }
        Optional<Player> target = support.target(sender, args, index, EssentialsFeature.GAMEMODE.permission("others"));
        if (target.isEmpty()) {
            return true;
        }
        Player player = target.get();
        player.setGameMode(mode);

        String shown = mode.name().toLowerCase(Locale.ROOT);
        support.send(player, "essentials.gamemode.changed", Placeholder.unparsed("mode", shown));
        if (!EssentialsSupport.same(sender, player)) {
            support.send(sender, "essentials.gamemode.changed-other",
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("mode", shown));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean shortcut = !command.getName().equalsIgnoreCase("gamemode");
        if (!shortcut && args.length == 1) {
            return EssentialsSupport.filter(NAMES, args[0]);
        }
        if (args.length == (shortcut ? 1 : 2) && sender.hasPermission(EssentialsFeature.GAMEMODE.permission("others"))) {
            return support.names(sender, args[args.length - 1]);
        }
        return List.of();
    }
}
