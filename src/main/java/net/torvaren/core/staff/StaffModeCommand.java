/*
 * Handles /mod (alias /staff): a player with the staff mode permission switches staff mode the
 * other way through StaffModeService, which sends the confirmation itself. The console gets the
 * players-only text in the configured default language; arguments are ignored and nothing is
 * tab-completed.
 */
package net.torvaren.core.staff;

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

/** {@code /mod}. */
@Singleton
public final class StaffModeCommand implements TabExecutor {

    private final StaffModeService staff;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public StaffModeCommand(StaffModeService staff, LocaleService locale, ProfileService profiles, CoreConfig config) {
        this.staff = staff;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(locale.render("general.players-only", Locale.forLanguageTag(config.defaultLocale())));
            return true;
        }
        if (!player.hasPermission(StaffModeService.PERMISSION)) {
            player.sendMessage(locale.render("general.no-permission", PlayerLocales.of(player, profiles)));
            return true;
        }
        staff.toggle(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
