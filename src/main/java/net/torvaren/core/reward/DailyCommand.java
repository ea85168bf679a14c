/*
 * Handles /daily. Only players with the daily permission get to claim, and the claim itself and
 * its messages are left to PaperDailyRewards. Refusals are rendered through the locale service: in
 * the configured default locale for non-players and in the player's own locale for players.
 */
package net.torvaren.core.reward;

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

/** Claims today's daily reward with {@code /daily}. */
@Singleton
public final class DailyCommand implements TabExecutor {

    public static final String PERMISSION = "torvaren.command.daily";

    private final PaperDailyRewards rewards;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public DailyCommand(PaperDailyRewards rewards, LocaleService locale, ProfileService profiles, CoreConfig config) {
        this.rewards = rewards;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            // Console and other non-player senders have no profile locale, so the configured
            // default language tag is used.
            sender.sendMessage(locale.render("general.players-only", Locale.forLanguageTag(config.defaultLocale())));
            return true;
        }
        if (!player.hasPermission(PERMISSION)) {
            player.sendMessage(locale.render("general.no-permission", PlayerLocales.of(player, profiles)));
            return true;
        }
        rewards.claimAndTell(player, null);
        // Every path returns true, so Bukkit never prints the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null, so Bukkit suggests no player names either.
        return List.of();
    }
}
