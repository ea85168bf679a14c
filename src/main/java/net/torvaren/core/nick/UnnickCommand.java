/*
 * Removes nicks for the unnick command: it picks the sender's locale, refuses when the nick
 * manager is not running, then removes either the sender's own nick or, with the others
 * permission, an online target's. NickManager.unnick returns a future, and every reply is sent
 * from its callback, chosen by the NickResult status. Tab completion offers shown nicks only.
 */
package net.torvaren.core.nick;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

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
 * {@code /unnick [player]}, removes a nick.
 *
 * <p>Without an argument the sender removes their own nick and is told the
 * name they are back under.  If auto-nick is still enabled for them, that is
 * reported as well.</p>
 *
 * <p>With an argument the command removes the nick of another online player
 * and reports the outcome to the sender.  When a nick was removed, the target
 * is told as well, in their own locale, unless they are the sender.</p>
 */
@Singleton
public final class UnnickCommand implements TabExecutor {

    private final NickManager nicks;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public UnnickCommand(NickManager nicks, LocaleService locale, ProfileService profiles,
                         CoreConfig config) {
        this.nicks = nicks;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Players get the locale stored in their profile; the console and other senders fall back
        // to the configured default language tag.
        Locale senderLocale = sender instanceof Player player
                ? PlayerLocales.of(player, profiles)
                : Locale.forLanguageTag(config.defaultLocale());

        if (!nicks.running()) {
            sender.sendMessage(locale.render("nick.disabled", senderLocale));
            return true;
        }

        if (args.length == 0) {
            return unnickSelf(sender, senderLocale);
        }

        // Removing someone else's nick needs its own node, separate from the permissions checked
        // for one's own nick.
        if (!sender.hasPermission("torvaren.nick.others")) {
            sender.sendMessage(locale.render("general.no-permission", senderLocale));
            return true;
        }

        Optional<Player> target = nicks.findOnline(args[0]);
        if (target.isEmpty()) {
            // The raw argument goes in unparsed, so MiniMessage tags typed by the sender are shown
            // as text rather than rendered.
            sender.sendMessage(locale.render("general.player-not-found", senderLocale,
                    Placeholder.unparsed("player", args[0])));
            return true;
        }

        Player targetPlayer = target.get();
        // Name and id are read before the asynchronous removal, so the callback names the target
        // as they were when the command ran.
        String shownName = targetPlayer.getName();
        UUID uuid = targetPlayer.getUniqueId();
        nicks.unnick(uuid).thenAccept(result -> {
            if (result.status() == NickResult.Status.REMOVED) {
                sender.sendMessage(locale.render("nick.others.removed", senderLocale,
                        Placeholder.unparsed("player", shownName),
                        Placeholder.unparsed("name", result.name())));
                // Tell the target, in their own locale, why they look different now.
                if (targetPlayer.isOnline() && !targetPlayer.equals(sender)) {
                    // Reached only after a successful removal; the online check covers a target
                    // who left before the future completed, and the sender check keeps a player
                    // who names themselves from getting a second message.
                    targetPlayer.sendMessage(locale.render("nick.removed-by-staff",
                            PlayerLocales.of(targetPlayer, profiles),
                            Placeholder.unparsed("name", result.name())));
                }
            } else {
                // Only NOT_NICKED gets its own message here; every other status, BUSY included,
                // falls back to nick.failed, unlike the own-nick path.
                String key = result.status() == NickResult.Status.NOT_NICKED
                        ? "nick.others.not-nicked" : "nick.failed";
                sender.sendMessage(locale.render(key, senderLocale,
                        Placeholder.unparsed("player", shownName)));
            }
        });
        // Returns true on every path, even before the removal finishes, so Bukkit never prints the
        // usage text.
        return true;
    }

    private boolean unnickSelf(CommandSender sender, Locale senderLocale) {
        // Without an argument the sender is the target, so a console sender is refused here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(locale.render("general.players-only", senderLocale));
            return true;
        }
        // Holding any one of the nick permissions is enough to remove one's own nick.
        if (NickManager.NICK_PERMISSIONS.stream().noneMatch(player::hasPermission)) {
            sender.sendMessage(locale.render("general.no-permission", senderLocale));
            return true;
        }
        // The reply fills the name placeholder whatever the status, and the auto-nick notice
        // follows only a successful removal.
        nicks.unnick(player.getUniqueId()).thenAccept(result -> {
            sender.sendMessage(locale.render(ownResultKey(result), senderLocale,
                    Placeholder.unparsed("name", result.name())));
            // Auto-nick is still enabled for this player, so say so.
            if (result.status() == NickResult.Status.REMOVED
                    && nicks.autoNick(player.getUniqueId())) {
                sender.sendMessage(locale.render("nick.auto-still-on", senderLocale));
            }
        });
        return true;
    }

    /** Maps a removal onto its own-nick message. */
    private static String ownResultKey(NickResult result) {
        // Statuses other than the three listed all map to nick.failed.
        return switch (result.status()) {
            case REMOVED -> "nick.removed";
            case NOT_NICKED -> "nick.not-nicked";
            case BUSY -> "nick.busy";
            default -> "nick.failed";
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and only for senders who may unnick others.
        if (args.length != 1 || !sender.hasPermission("torvaren.nick.others")) {
            return List.of();
        }
        // Only the shown nicks of nicked players are completed.
        String input = args[0].toLowerCase(Locale.ROOT);
        // Players without a shown nick drop out in the flatMap; matching is a case-insensitive
        // prefix, so input Al offers both Alex and alto, sorted in natural String order.
        return nicks.nickedPlayers().stream()
                .map(nicks::shownNick)
                .flatMap(Optional::stream)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .sorted()
                .toList();
    }
}
