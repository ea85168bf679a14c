/*
 * What the balance, economy, level and rank commands share: the sender's language (the profile or
 * client locale for players, the configured default for the console), replies rendered through the
 * locale service and delivered on the main thread, amounts with locale grouping, the lookup of a
 * typed player name (an online player by exact name first, else the stored profile by name) and
 * online names for tab completion.
 */
package net.torvaren.core.command;

import com.google.inject.Inject;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Replies and player lookups for the core's commands. */
public final class CommandSupport {

    /** A player named in a command, online or only stored. */
    public record Target(UUID uuid, String name) {
    }

    private final TorvarenCorePlugin plugin;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final CoreConfig config;

    @Inject
    public CommandSupport(TorvarenCorePlugin plugin, LocaleService locale, ProfileService profiles, CoreConfig config) {
        this.plugin = plugin;
        this.locale = locale;
        this.profiles = profiles;
        this.config = config;
    }

    public Locale language(CommandSender sender) {
        return sender instanceof Player player
                ? PlayerLocales.of(player, profiles)
                : Locale.forLanguageTag(config.defaultLocale());
    }

    /** Renders the key in the sender's language and sends it on the main thread. */
    public void send(CommandSender sender, String key, TagResolver... resolvers) {
        Component message = locale.render(key, language(sender), resolvers);
        if (Bukkit.isPrimaryThread()) {
            sender.sendMessage(message);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(message));
        }
    }

    /** The amount with the grouping of the sender's language, 12345 reading "12,345" in English. */
    public String amount(CommandSender sender, long amount) {
        return String.format(language(sender), "%,d", amount);
    }

    /** The player behind a typed name; empty when nobody of that name is known or the lookup failed. */
    public CompletableFuture<Optional<Target>> target(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(Optional.of(new Target(online.getUniqueId(), online.getName())));
        }
        return profiles.lookup(name)
                .thenApply(found -> found.map(uuid -> new Target(uuid, name)))
                .exceptionally(error -> Optional.empty());
    }

    /** Logs a failed command step, for use in exceptionally. */
    public Void failed(String what, Throwable error) {
        plugin.getLogger().log(Level.WARNING, "Could not " + what, error);
        return null;
    }

    /** Online names starting with the typed text, ignoring case, sorted. */
    public static List<String> onlineNames(String typed) {
        String input = typed.toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .sorted()
                .toList();
    }
}
