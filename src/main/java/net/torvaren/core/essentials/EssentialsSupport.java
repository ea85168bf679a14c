/*
 * What every essentials executor shares: permission checks that answer the denial themselves,
 * messages rendered in the reader's language (players through PlayerLocales, anyone else in the
 * configured default), and player lookups that never reveal a vanished player to a sender who
 * may not see them. target resolves an optional name argument, falling back to the sender.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.vanish.VanishService;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Permission checks, messages and player lookups for the essentials commands. */
@Singleton
public final class EssentialsSupport {

    private final TorvarenCorePlugin plugin;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;
    private final VanishService vanish;

    @Inject
    public EssentialsSupport(TorvarenCorePlugin plugin, LocaleService locale, ProfileService profiles,
            CoreConfig config, VanishService vanish) {
        this.plugin = plugin;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
        this.vanish = vanish;
    }

    public TorvarenCorePlugin plugin() {
        return plugin;
    }

    public VanishService vanish() {
        return vanish;
    }

    /** Whether the sender holds the permission; if not, they are told so. */
    public boolean allowed(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        send(sender, "general.no-permission");
        return false;
    }

    public Component render(CommandSender sender, String key, TagResolver... resolvers) {
        Locale language = sender instanceof Player player
                ? PlayerLocales.of(player, profiles) : Locale.forLanguageTag(config.defaultLocale());
        return locale.render(key, language, resolvers);
    }

    public void send(CommandSender sender, String key, TagResolver... resolvers) {
        sender.sendMessage(render(sender, key, resolvers));
    }

    /** The sender as a player; the console is told the command is for players only. */
    public Optional<Player> self(CommandSender sender) {
        if (sender instanceof Player player) {
            return Optional.of(player);
        }
        send(sender, "general.players-only");
        return Optional.empty();
    }

    /**
     * The player named at {@code args[index]}, or the sender when there is no such argument. Naming
     * someone else needs {@code othersPermission}; every failure is reported to the sender.
     */
    public Optional<Player> target(CommandSender sender, String[] args, int index, String othersPermission) {
        if (args.length <= index) {
            return self(sender);
        }
        String name = args[index];
        if (sender instanceof Player player && player.getName().equalsIgnoreCase(name)) {
            return Optional.of(player);
        }
        // The permission comes before the lookup, so a sender without it learns nothing about who
        // is online.
        if (!allowed(sender, othersPermission)) {
            return Optional.empty();
        }
        Optional<Player> found = find(sender, name);
        if (found.isEmpty()) {
            send(sender, "general.player-not-found", Placeholder.unparsed("player", name));
        }
        return found;
    }

    /** An online player the viewer can see: the exact name, else the shortest name starting with it. */
    public Optional<Player> find(CommandSender viewer, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        List<Player> visible = plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> canSee(viewer, player))
                .map(player -> (Player) player)
                .toList();
        return visible.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .or(() -> visible.stream()
                        .filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                        .min(Comparator.comparingInt(player -> player.getName().length())));
    }

    /** Names of the online players the sender can see that start with the prefix. */
    public List<String> names(CommandSender sender, String prefix) {
        return filter(plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> canSee(sender, player))
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList(), prefix);
    }

    /** The console sees everyone; a player sees whom vanish lets them see. */
    public boolean canSee(CommandSender sender, Player target) {
        return !(sender instanceof Player viewer) || vanish.canSee(viewer, target);
    }

    /** Whether the sender is that player. */
    public static boolean same(CommandSender sender, Player player) {
        return sender instanceof Player self && self.getUniqueId().equals(player.getUniqueId());
    }

    /** The options starting with the prefix, ignoring case. */
    public static List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
