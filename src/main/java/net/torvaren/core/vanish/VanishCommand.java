/*
 * Handles the toggle command, which flips a player's vanish state through VanishService and
 * confirms it in each recipient's own language. With no argument the sender toggles themselves;
 * with a name they toggle that online player. Permission checks, target lookup and the toggle run
 * in a fixed order, and every early exit still returns true so no usage text is shown. Tab
 * completion suggests online player names, but only to senders allowed to target others.
 */
package net.torvaren.core.vanish;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.vanish.VanishChangedEvent;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /vanish [player]}. */
@Singleton
public final class VanishCommand implements TabExecutor {

    private final VanishService vanish;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public VanishCommand(final VanishService vanish,
                         final LocaleService locale,
                         final ProfileService profiles,
                         final CoreConfig config) {
        this.vanish = vanish;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        // Players get their own language from PlayerLocales; the console and other senders fall
        // back to the configured default language tag.
        Locale senderLocale = sender instanceof final Player p ? PlayerLocales.of(p, profiles)
                : Locale.forLanguageTag(config.defaultLocale());

        final Player target;
        if (args.length == 0) {
            if (!(sender instanceof final Player self)) {
                sender.sendMessage(locale.render("general.players-only", senderLocale));
                return true;
            }
            target = self;
        } else {
            // The check for targeting others comes before the name lookup, so a sender without it
            // learns nothing about who is online.
            if (!sender.hasPermission("torvaren.vanish.others")) {
                sender.sendMessage(locale.render("general.no-permission", senderLocale));
                return true;
            }
            // The name must match a whole online name, not a prefix, so a partial name reports the
            // player as not found.
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(locale.render("general.player-not-found", senderLocale,
                        Placeholder.unparsed("player", args[0])));
                return true;
            }
        }

        // The basic use permission is checked after the target is resolved, so it applies both to
        // toggling oneself and to toggling someone else.
        if (!sender.hasPermission("torvaren.vanish.use")) {
            sender.sendMessage(locale.render("general.no-permission", senderLocale));
            return true;
        }

        // The new state is the opposite of the current one. For example, a visible target is
        // vanished with cause COMMAND, and the messages below use the enabled keys.
        final boolean nowVanished = !vanish.vanished(target);
        if (nowVanished) {
            vanish.vanish(target, VanishChangedEvent.Cause.COMMAND);
        } else {
            vanish.reveal(target, VanishChangedEvent.Cause.COMMAND);
        }

        // The confirmation belongs to whoever actually changed state.
        final Locale targetLocale = PlayerLocales.of(target, profiles);
        target.sendMessage(locale.render(nowVanished ? "vanish.enabled" : "vanish.disabled",
                targetLocale));

        // A self-toggle has already been confirmed by the message above, so the sender gets a
        // second message only when they changed someone else.
        if (!target.equals(sender)) {
            sender.sendMessage(locale.render(
                    nowVanished ? "vanish.enabled-other" : "vanish.disabled-other",
                    senderLocale, Placeholder.unparsed("player", target.getName())));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command,
                                      final String alias, final String[] args) {
        // Only the first argument is completed. The match is a case-insensitive prefix: input "al"
        // matches "Alex" and "alice". Results are sorted in plain String order.
        if (args.length == 1 && sender.hasPermission("torvaren.vanish.others")) {
            final String input = args[0].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(input))
                    .sorted()
                    .toList();
        }
        return List.of();
    }
}
