/*
 * Implements the nick command. It refuses non-players, then refuses when nicking is not running,
 * when the profile is not cached or when more than one argument is given. With no argument it asks
 * the nick manager for a random nick; "auto" flips the stored automatic-nick choice; any other
 * argument requests that custom name. Each path has its own permission check. Results arrive
 * through futures and are turned into locale keys and chat messages when they complete.
 */
package net.torvaren.core.nick;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.nick.NickResult;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /nick} - set a random free name with {@code torvaren.nick.use}, a custom name with
 * {@code torvaren.nick.custom}; {@code /nick auto} toggles the automatic nick.
 */
@Singleton
public final class NickCommand implements TabExecutor {

    /**
     * Compared case-insensitively, so "AUTO" also toggles.
     */
    private static final String AUTO = "auto";

    private final NickManager nicks;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public NickCommand(NickManager nicks, LocaleService locale,
                       ProfileService profiles, CoreConfig config) {
        this.nicks = nicks;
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
        Locale target = PlayerLocales.of(player, profiles);
        // This check comes before the profile and argument checks, so a disabled nick system
        // answers the same way to every use.
        if (!nicks.running()) {
            player.sendMessage(locale.render("nick.disabled", target));
            return true;
        }
        // Nicking needs the player's profile to be loaded.
        if (profiles.getCached(player.getUniqueId()).isEmpty()) {
            player.sendMessage(locale.render("general.profile-not-loaded", target));
            return true;
        }
        // More than one argument only gets the usage message.
        if (args.length > 1) {
            player.sendMessage(locale.render("nick.usage", target));
            return true;
        }
        if (args.length == 0) {
            // A random nick needs only the use permission.
            if (!player.hasPermission("torvaren.nick.use")) {
                player.sendMessage(locale.render("general.no-permission", target));
                return true;
            }
            // The result is reported on whatever thread completes the manager's future.
            nicks.nickRandom(player.getUniqueId()).thenAccept(result -> report(player, result));
            return true;
        }
        // This is checked before the custom-name permission, so toggling needs only the auto
        // permission, and "auto" can never be requested as a custom name here.
        if (args[0].equalsIgnoreCase(AUTO)) {
            toggleAuto(player, target);
            return true;
        }
        // Custom names need their own permission.
        if (!player.hasPermission("torvaren.nick.custom")) {
            player.sendMessage(locale.render("general.no-permission", target));
            return true;
        }
        // The name is passed on unchanged; validation and the taken check come back as result
        // statuses.
        nicks.nick(player.getUniqueId(), args[0]).thenAccept(result -> report(player, result));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only players with the auto permission get a suggestion, for example "A" is lowercased to
        // "a" and suggests "auto".
        if (args.length == 1 && sender.hasPermission("torvaren.nick.auto")) {
            return AUTO.startsWith(args[0].toLowerCase(Locale.ROOT)) ? List.of(AUTO) : List.of();
        }
        return List.of();
    }

    private void toggleAuto(Player player, Locale target) {
        // Without the auto permission, no stored value is read or changed.
        if (!player.hasPermission("torvaren.nick.auto")) {
            player.sendMessage(locale.render("general.no-permission", target));
            return;
        }
        // Flips the stored auto-nick choice.
        boolean enabled = !nicks.autoNick(player.getUniqueId());
        // The reply is sent when the write completes, with a failure message if it ended with an
        // error.
        nicks.setAutoNick(player.getUniqueId(), enabled).whenComplete((unused, error) -> {
            player.sendMessage(locale.render(error != null
                    ? "nick.failed" : enabled ? "nick.auto-on" : "nick.auto-off", target));
            // The choice is stored, but this server may not apply auto nicks.
            if (error == null && enabled && !nicks.autoNickUsedHere()) {
                player.sendMessage(locale.render("nick.auto-not-here", target));
            }
        });
    }

    private void report(Player player, NickResult result) {
        // The locale is read again when the result arrives, not reused from the command call.
        Locale target = PlayerLocales.of(player, profiles);
        String key = switch (result.status()) {
            case APPLIED -> "nick.applied";
            case STORED -> "nick.stored";
            case INVALID_NAME -> "nick.invalid-name";
            case NAME_TAKEN -> "nick.name-taken";
            case NO_FREE_NAME -> "nick.no-free-name";
            case BUSY -> "nick.busy";
            case DISABLED -> "nick.disabled";
            // Any status not listed here, including ones added later, is reported as a failure.
            default -> "nick.failed";
        };
        // The name is inserted as unparsed text, so formatting tags in a nick are shown literally.
        player.sendMessage(locale.render(key, target, Placeholder.unparsed("nick", result.name())));
    }
}
