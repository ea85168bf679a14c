/*
 * Handles the network command by checking the sender and then opening NetworkMenu for them.
 * Non-player senders get a players-only message in the configured default locale. Players without
 * the admin permission get a no-permission message in their own locale, and everyone else gets the
 * overview on its first page. Arguments are ignored, and tab completion offers nothing.
 */
package net.torvaren.core.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;

import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * The {@code /network} entry point.
 *
 * <p>Players only, and gated by a permission.
 */
@Singleton
public final class NetworkCommand implements TabExecutor {

    private final NetworkMenu menu;
    private final LocaleService locale;
    private final CoreConfig config;
    private final ProfileService profiles;

    @Inject
    public NetworkCommand(NetworkMenu menu, LocaleService locale, CoreConfig config, ProfileService profiles) {
        this.menu = menu;
        this.locale = locale;
        this.config = config;
        this.profiles = profiles;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            // A non-player sender has no player locale, so the language tag from the core config
            // chooses the message language.
            sender.sendMessage(locale.render("general.players-only", Locale.forLanguageTag(config.defaultLocale())));
            return true;
        }
        if (!player.hasPermission("torvaren.admin.network")) {
            player.sendMessage(locale.render("general.no-permission", PlayerLocales.of(player, profiles)));
            return true;
        }
        menu.open(player);
        // Every branch returns true, which keeps Bukkit from printing the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, rather than null, keeps Bukkit from falling back to completing player
        // names.
        return List.of();
    }
}
