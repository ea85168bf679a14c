/*
 * Bound to /rank when LuckPerms is not installed: ranks are set through LuckPerms, so holders of
 * torvaren.rank.admin are told that it is needed and everyone else gets the no-permission reply.
 * Replies use the sender's language, the configured default for the console.
 */
package net.torvaren.core.rank;

import java.util.List;
import java.util.Locale;

import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.permission.CorePermissions;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** /rank without LuckPerms. */
public final class MissingLuckPermsCommand implements TabExecutor {

    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    public MissingLuckPermsCommand(LocaleService locale, ProfileService profiles, CoreConfig config) {
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Locale language = sender instanceof Player player
                ? PlayerLocales.of(player, profiles)
                : Locale.forLanguageTag(config.defaultLocale());
        sender.sendMessage(locale.render(sender.hasPermission(CorePermissions.RANK_ADMIN)
                ? "rank.luckperms-missing" : "general.no-permission", language));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
