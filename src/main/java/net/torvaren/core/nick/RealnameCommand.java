/*
 * Handles /realname after a permission check. With no arguments it lists the nicks shown here from
 * the registry. With one argument it resolves that nick from the local registry first, and
 * otherwise asynchronously through NickManager's claim lookup followed by a profile lookup of the
 * claim's owner. Replies are rendered in the sender's profile locale, or in the configured default
 * locale for non-players. Tab completion offers the nicks shown on this server.
 */
package net.torvaren.core.nick;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /realname [nick]} — resolve a nickname to the player behind it, or list
 * every shown nick when used bare.
 */
@Singleton
public final class RealnameCommand implements TabExecutor {

    private final NickManager nicks;
    private final NickRegistry registry;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public RealnameCommand(NickManager nicks, NickRegistry registry, LocaleService locale,
                           ProfileService profiles, CoreConfig config) {
        this.nicks = nicks;
        this.registry = registry;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get the configured default locale.
        Locale target = sender instanceof Player player
            ? PlayerLocales.of(player, profiles)
            : Locale.forLanguageTag(config.defaultLocale());
        if (!sender.hasPermission("torvaren.nick.realname")) {
            sender.sendMessage(locale.render("general.no-permission", target));
            return true;
        }
        // No argument lists shown nicks, and more than one argument prints usage.
        if (args.length == 0) { list(sender, target); return true; }
        if (args.length > 1) { sender.sendMessage(locale.render("nick.realname.usage", target)); return true; }

        String nick = args[0];
        // Nicks shown on this server resolve from the local registry; everything else
        // asks the claim store.
        Optional<UUID> here = registry.byNick(nick);
        // A nick known to byNick but with no shown entry falls through to the remote lookup.
        if (here.isPresent()) {
            Optional<NickRegistry.Shown> shown = registry.shown(here.get());
            if (shown.isPresent()) {
                sender.sendMessage(locale.render("nick.realname.result", target,
                    Placeholder.unparsed("nick", shown.get().nick()),
                    Placeholder.unparsed("name", shown.get().realName())));
                return true;
            }
        }
        // A found claim leads to a profile lookup of its owner, which yields the real name. No
        // claim gives an already completed empty future, so both branches reach whenComplete with
        // an Optional.
        nicks.lookupClaim(nick).thenCompose(claim -> claim
            .map(found -> profiles.find(found.owner())
                .thenApply(profile -> profile.map(real -> new Remote(
                    found.name(), real.getName(), found.server()))))
            .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty())))
            .whenComplete((remote, error) -> {
                // A failure in either lookup, a missing claim and an unknown profile all get the
                // same "unknown" reply.
                if (error != null || remote.isEmpty()) {
                    sender.sendMessage(locale.render("nick.realname.unknown", target,
                        Placeholder.unparsed("nick", nick)));
                    return;
                }
                sender.sendMessage(locale.render("nick.realname.result-remote", target,
                    Placeholder.unparsed("nick", remote.get().nick()),
                    Placeholder.unparsed("name", remote.get().name()),
                    Placeholder.unparsed("server", remote.get().server())));
            });
        // Returns at once. The remote answer is sent later, when the futures complete.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument, and only for senders holding the permission.
        if (args.length != 1 || !sender.hasPermission("torvaren.nick.realname")) {
            return List.of();
        }
        // The prefix match ignores case. The results are sorted in natural String order, which is
        // case-sensitive.
        String input = args[0].toLowerCase(Locale.ROOT);
        return registry.all().values().stream()
            .map(NickRegistry.Shown::nick)
            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
            .sorted()
            .toList();
    }

    /** Prints every currently shown nick and the player behind it. */
    private void list(CommandSender sender, Locale target) {
        Map<UUID, NickRegistry.Shown> shown = registry.all();
        if (shown.isEmpty()) {
            sender.sendMessage(locale.render("nick.realname.list-empty", target));
            return;
        }
        sender.sendMessage(locale.render("nick.realname.list-header", target,
            Placeholder.unparsed("count", String.valueOf(shown.size()))));
        // The listing is sorted by lowercased nick, unlike tab completion.
        shown.values().stream()
            .sorted(Comparator.comparing(player -> player.nick().toLowerCase(Locale.ROOT)))
            .forEach(player -> sender.sendMessage(locale.render("nick.realname.list-entry", target,
                Placeholder.unparsed("nick", player.nick()),
                Placeholder.unparsed("name", player.realName()))));
    }

    /**
     * Holds what the remote lookup found: the claimed nick with its stored casing, the owner's
     * profile name and the claim's server.
     */
    private record Remote(String nick, String name, String server) { }
}
