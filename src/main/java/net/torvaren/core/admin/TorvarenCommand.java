/*
 * Handles the admin command. onCommand picks a reply locale (the player's own, otherwise the
 * configured default), then dispatches on the arguments to reload, migrate or the info view. Every
 * reply is rendered through the locale service with unparsed placeholders. Reload is matched
 * before the general admin permission check, so a sender with only the reload permission can still
 * reload. Migration checks the sender and parses both storage modes on the calling thread, then
 * opens both stores and copies data on the injected executor. It reports the counts or the failure
 * back to the sender from that worker thread.
 */
package net.torvaren.core.admin;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.Torvaren;
import net.torvaren.api.admin.ReloadResult;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.core.ModuleState;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.platform.PlatformFeatures;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.storage.ProfileStorage;
import net.torvaren.shared.storage.StorageMigration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /torvaren} — the admin entry point. It carries an {@code info} view, the
 * {@code reload} subcommand, and {@code migrate}, which copies stored data from one
 * storage mode to another (console only).
 */
@Singleton
public final class TorvarenCommand implements TabExecutor {

    /**
     * Gates info, migrate and all tab completion; reload is gated separately by
     * torvaren.admin.reload inside reload().
     */
    public static final String PERMISSION = "torvaren.admin.info";

    private final TorvarenCorePlugin plugin;
    private final Torvaren torvaren;
    private final CoreConfig config;
    private final ModuleState modules;
    private final LocaleService locale;
    /**
     * Runs the migration copy, so onCommand returns before any storage work finishes.
     */
    private final ExecutorService executor;
    /**
     * Performs the actual reload and reports which parts succeeded or failed.
     */
    private final PlatformFeatures platform;

    /**
     * Guice builds the single instance; the fields are only assigned here and never change
     * afterwards.
     */
    @Inject
    public TorvarenCommand(TorvarenCorePlugin plugin, Torvaren torvaren, CoreConfig config,
                            ModuleState modules, LocaleService locale, ExecutorService executor,
                            PlatformFeatures platform) {
        this.plugin = plugin;
        this.torvaren = torvaren;
        this.config = config;
        this.modules = modules;
        this.locale = locale;
        this.executor = executor;
        this.platform = platform;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console, remote console and other non-player senders get config.defaultLocale() parsed
        // as a language tag.
        Locale target = sender instanceof Player player
                ? player.locale()
                : Locale.forLanguageTag(config.defaultLocale());

        // Only the exact one-argument form matches, so "reload extra" falls through to the
        // permission check and the info view.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reload(sender, target);
            return true;
        }
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(locale.render("general.no-permission", target));
            return true;
        }
        // Migrate needs exactly three arguments. Any other shape, including an unknown subcommand,
        // shows the info view instead of an error.
        if (args.length == 3 && args[0].equalsIgnoreCase("migrate")) {
            migrate(sender, target, args[1], args[2]);
            return true;
        }
        info(sender, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the admin permission nothing is suggested, even to a sender who holds only the
        // reload permission.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            // For "MI" the input is lower-cased to "mi" and only "migrate" survives; reload is
            // suggested only to holders of torvaren.admin.reload.
            return Stream.of("info", "migrate", "reload")
                    .filter(option -> !option.equals("reload") || sender.hasPermission("torvaren.admin.reload"))
                    .filter(option -> option.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Covers both mode arguments of migrate by prefix-matching the upper-cased last argument.
        // The mariadb alias accepted by normalize is never suggested.
        if (args.length <= 3 && args[0].equalsIgnoreCase("migrate")) {
            return Stream.of(CoreConfig.StorageMode.values())
                    .map(CoreConfig.StorageMode::name)
                    .filter(option -> option.startsWith(args[args.length - 1].toUpperCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }

    private void reload(CommandSender sender, Locale target) {
        if (!sender.hasPermission("torvaren.admin.reload")) {
            sender.sendMessage(locale.render("general.no-permission", target));
            return;
        }
        // The sender's name is passed to the platform along with the request; the result carries
        // reloaded part names and a map of failed part to reason.
        ReloadResult result = platform.reload(sender.getName());
        sender.sendMessage(locale.render("admin.reload-done", target,
                Placeholder.unparsed("parts", String.join(", ", result.reloaded()))));
        // One line per failed part follows the summary, so a partly failed reload still lists what
        // did reload.
        for (var entry : result.failed().entrySet()) {
            sender.sendMessage(locale.render("admin.reload-failed", target,
                    Placeholder.unparsed("part", entry.getKey()),
                    Placeholder.unparsed("reason", entry.getValue())));
        }
        // The restart notice is always sent last, even when nothing failed.
        sender.sendMessage(locale.render("admin.reload-restart", target));
    }

    private void info(CommandSender sender, Locale target) {
        sender.sendMessage(locale.render("admin.info-header", target,
                Placeholder.unparsed("version", plugin.getPluginMeta().getVersion()),
                Placeholder.unparsed("server", config.serverId())));
        // The message bus is shown by its implementation's simple class name.
        sender.sendMessage(locale.render("admin.info-storage", target,
                Placeholder.unparsed("storage", config.storageMode().name()),
                Placeholder.unparsed("bus", torvaren.messageBus().getClass().getSimpleName())));
        // Systems are sorted for a stable listing; modules keep the order ModuleState returns.
        sender.sendMessage(locale.render("admin.info-systems", target,
                Placeholder.unparsed("systems", String.join(", ",
                        torvaren.enabledSystems().stream().sorted().toList()))));
        sender.sendMessage(locale.render("admin.info-modules", target,
                Placeholder.unparsed("modules", String.join(", ", modules.enabledModules()))));
        // Each disabled module gets its own line with the reason it is off.
        modules.disabledReasons().forEach((module, reason) ->
                sender.sendMessage(locale.render("admin.info-off", target,
                        Placeholder.unparsed("module", module),
                        Placeholder.unparsed("reason", reason))));
        // The player count is this server's online players; the server count comes from the
        // network-wide registry.
        sender.sendMessage(locale.render("admin.info-players", target,
                Placeholder.unparsed("players", String.valueOf(plugin.getServer().getOnlinePlayers().size())),
                Placeholder.unparsed("servers", String.valueOf(torvaren.servers().servers().size()))));
    }

    private void migrate(CommandSender sender, Locale target, String fromName, String toName) {
        // Players, command blocks and any other sender type are refused; only local or remote
        // console may migrate.
        if (!(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
            sender.sendMessage(locale.render("admin.migrate-console", target));
            return;
        }
        final CoreConfig.StorageMode from;
        final CoreConfig.StorageMode to;
        // Both names are parsed in one try block, so a bad first or second name shows the same
        // usage line listing every mode.
        try {
            from = CoreConfig.StorageMode.valueOf(normalize(fromName));
            to = CoreConfig.StorageMode.valueOf(normalize(toName));
        } catch (IllegalArgumentException badName) {
            sender.sendMessage(locale.render("admin.migrate-usage", target,
                    Placeholder.unparsed("modes", Stream.of(CoreConfig.StorageMode.values())
                            .map(CoreConfig.StorageMode::name).collect(Collectors.joining(", ")))));
            return;
        }
        // Checked after normalizing, so "mariadb MYSQL" counts as the same mode.
        if (from == to) {
            sender.sendMessage(locale.render("admin.migrate-same", target));
            return;
        }
        // The start message is sent on the command thread before the work is queued.
        sender.sendMessage(locale.render("admin.migrate-start", target,
                Placeholder.unparsed("from", from.name()), Placeholder.unparsed("to", to.name())));
        // The whole copy runs on the executor, and the sender is messaged from that thread when it
        // ends.
        executor.execute(() -> {
            // Both stores share the current config with only the mode swapped, and use the same
            // data folder. Try-with-resources closes destination then source, even when the copy
            // throws.
            try (ProfileStorage source = ProfileStorage.create(config.withStorageMode(from), plugin.getDataFolder().toPath());
                 ProfileStorage destination = ProfileStorage.create(config.withStorageMode(to), plugin.getDataFolder().toPath())) {
                // Copies everything from source to destination and returns how many profiles,
                // balances and documents were written.
                StorageMigration.Result result = StorageMigration.run(source, destination);
                sender.sendMessage(locale.render("admin.migrate-done", target,
                        Placeholder.unparsed("profiles", String.valueOf(result.profiles())),
                        Placeholder.unparsed("balances", String.valueOf(result.balances())),
                        Placeholder.unparsed("documents", String.valueOf(result.documents())),
                        Placeholder.unparsed("to", to.name())));
            } catch (RuntimeException failure) {
                // Only RuntimeException is caught. The stack trace goes to the log, and the sender
                // gets just the message, which prints as "null" when absent.
                plugin.getLogger().log(Level.WARNING, "Storage migration failed", failure);
                sender.sendMessage(locale.render("admin.migrate-failed", target,
                        Placeholder.unparsed("reason", String.valueOf(failure.getMessage()))));
            }
        });
    }

    /** Upper-cases a mode name and accepts {@code mariadb} as an alias for {@code MYSQL}. */
    private static String normalize(String mode) {
        // Root-locale casing keeps the result independent of the server's default locale.
        // "mariadb" becomes "MARIADB" and then "MYSQL"; every other name is only upper-cased.
        String upper = mode.toUpperCase(Locale.ROOT);
        return upper.equals("MARIADB") ? "MYSQL" : upper;
    }
}
