/*
 * Parses /joinme on a game server and turns the results of PaperJoinMe's asynchronous calls into
 * chat messages. Each call first reads the current JoinMeSubCommands from the settings and builds
 * a permission predicate from the sender, so the switches and permissions decide the action, the
 * help and the tab completion in the same way. Actions that query PaperJoinMe get a
 * CompletableFuture and answer in whenComplete: an error becomes a general message, and a status
 * becomes a key through JoinMeTexts. JoinMeView renders each key for the sender, and all output
 * goes through deliver, which moves it onto the primary server thread when a callback runs
 * elsewhere.
 */
package net.torvaren.core.joinme;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.joinme.JoinMe;
import net.torvaren.api.joinme.JoinMeResult;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.joinme.JoinMeCodec;
import net.torvaren.shared.joinme.JoinMePlaceholders;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;

/**
 * {@code /joinme} on a game server.
 * <p>
 * The feature itself lives in {@link PaperJoinMe}; this only parses the
 * subcommands and sends the answers. The switches are read at call time.
 */
@Singleton
public final class JoinMeCommand implements TabExecutor {

    private final TorvarenCorePlugin plugin;
    private final PaperJoinMe joinMe;
    private final JoinMeView view;
    private final ServerDirectory directory;
    /**
     * directory and config are used only by ownGroup.
     */
    private final CoreConfig config;

    @Inject
    public JoinMeCommand(TorvarenCorePlugin plugin,
                         PaperJoinMe joinMe,
                         JoinMeView view,
                         ServerDirectory directory,
                         CoreConfig config) {
        this.plugin = plugin;
        this.joinMe = joinMe;
        this.view = view;
        this.directory = directory;
        this.config = config;
    }

    /**
     * Always returns true, so the server never prints the command's usage text; every path answers
     * with its own message.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        JoinMeSubCommands switches = joinMe.settings().subCommands();
        Predicate<String> permission = ((Permissible) sender)::hasPermission;
        // the hidden join takes the JoinMe id as its second argument
        String action = args.length == 0
                ? switches.fallback(permission)
                : args[0].toLowerCase(Locale.ROOT);
        // Checked before allowed and the switch. The switch has no join case, so without this
        // check a typed join would fall to default and show the help.
        if (JoinMeSubCommands.hidden(action)) {
            join(sender, args);
            return true;
        }
        // a switched-off, unpermitted or unknown subcommand shows the help
        if (!switches.allowed(action, permission)) {
            help(sender, switches, permission);
            return true;
        }
        // help has no case of its own and lands in default. For example, a bare /joinme from a
        // sender without torvaren.joinme and with list switched off gets help from fallback;
        // allowed accepts it and default shows the help.
        switch (action) {
            case JoinMeSubCommands.CREATE -> create(sender);
            case JoinMeSubCommands.PREVIEW -> preview(sender);
            case JoinMeSubCommands.LIST -> list(sender);
            case JoinMeSubCommands.CANCEL -> cancel(sender, args, switches, permission);
            default -> help(sender, switches, permission);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        JoinMeSubCommands switches = joinMe.settings().subCommands();
        Predicate<String> permission = ((Permissible) sender)::hasPermission;
        // Zero or one argument completes the subcommand name; suggestions already filters by
        // switch and permission and leaves out create.
        if (args.length <= 1) {
            // the hidden join is found by typing it, not by the list
            return switches.suggestions(permission, args.length == 0 ? "" : args[0]);
        }
        // only players who may cancel others get the known JoinMes suggested
        if (args.length == 2 && JoinMeSubCommands.CANCEL.equalsIgnoreCase(args[0])
                && switches.cancelsOthers(permission)) {
            // Each JoinMe offers its id, name(true) and name(false). Empty names are skipped, the
            // set drops names that repeat, matching uses a lowercase prefix, and each suggestion
            // keeps its own case.
            String typed = args[1].toLowerCase(Locale.ROOT);
            Set<String> candidates = new LinkedHashSet<>();
            for (JoinMe known : joinMe.known()) {
                for (String name : List.of(known.id(), known.name(true), known.name(false))) {
                    if (!name.isEmpty() && name.toLowerCase(Locale.ROOT).startsWith(typed)) {
                        candidates.add(name);
                    }
                }
            }
            return candidates.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
        }
        return List.of();
    }

    /**
     * Only players can create; the answer may arrive off the main thread, which deliver handles.
     */
    private void create(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "general.players-only");
            return;
        }
        joinMe.create(player.getUniqueId()).whenComplete((result, error) -> {
            if (error != null) {
                // Only an exception is logged; a refused status is an ordinary answer and goes to
                // the player through JoinMeTexts.
                plugin.getLogger().log(Level.WARNING,
                        "JoinMe of " + player.getName() + " failed", error);
                send(player, "joinme.failed");
                return;
            }
            JoinMeResult.Status status = result.status();
            // without a JoinMe in the result, the message gets the wait time
            // and the group of this server
            TagResolver resolver = result.joinMe()
                    .map(found -> view.resolver(player, found))
                    .orElseGet(() -> TagResolver.resolver(
                            Placeholder.unparsed("time", JoinMePlaceholders.clock(result.waitMillis())),
                            Placeholder.unparsed("group", ownGroup())));
            // JoinMeTexts.created picks the key from the status, and the resolver above fills the
            // placeholders for whichever key is chosen.
            send(player, JoinMeTexts.created(status), resolver);
        });
    }

    /**
     * Sends the JoinMe message only to the acting player, to see how it looks.
     */
    private void preview(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "general.players-only");
            return;
        }
        // No resolver is passed, so the preview answers carry no JoinMe placeholders.
        joinMe.preview(player.getUniqueId()).whenComplete((result, error) -> {
            if (error != null) {
                plugin.getLogger().log(Level.WARNING,
                        "JoinMe preview of " + player.getName() + " failed", error);
                send(player, "joinme.failed");
                return;
            }
            send(player, JoinMeTexts.previewed(result.status()));
        });
    }

    /**
     * Players see the JoinMes visible to them, the console all active ones.
     */
    private void list(CommandSender sender) {
        // The player's list comes from visibleTo, the console's from active, which has no player
        // to filter by.
        CompletableFuture<List<JoinMe>> query =
                sender instanceof Player player
                        ? joinMe.visibleTo(player.getUniqueId())
                        : joinMe.active();
        query.whenComplete((joinMes, error) -> {
            // Unlike create and preview, an error here is not logged; the sender only sees
            // joinme.unavailable.
            if (error != null) {
                send(sender, "joinme.unavailable");
                return;
            }
            if (joinMes.isEmpty()) {
                send(sender, "joinme.list-empty");
                return;
            }
            // The header with the count comes first, then one line per JoinMe. All lines go to
            // deliver together, so they are sent in order within one task.
            List<Component> lines = new ArrayList<>();
            lines.add(view.render(sender, "joinme.list-header",
                    Placeholder.unparsed("count", Integer.toString(joinMes.size()))));
            for (JoinMe entry : joinMes) {
                lines.add(view.entry(sender, entry));
            }
            deliver(sender, lines);
        });
    }

    private void cancel(CommandSender sender, String[] args,
                        JoinMeSubCommands switches, Predicate<String> permission) {
        // With no second argument, a player holding torvaren.joinme cancels his own JoinMe: true
        // answers cancel-own, and false or null answers cancel-none, because Boolean.TRUE.equals
        // also handles null. Everyone else gets the usage if he may cancel others, or players-only
        // if he may not.
        if (args.length < 2) {
            if (sender instanceof Player player && permission.test(JoinMeSubCommands.CREATE_PERMISSION)) {
                joinMe.cancelFor(player.getUniqueId()).whenComplete((done, error) -> send(sender,
                        error != null ? "joinme.unavailable"
                                : Boolean.TRUE.equals(done) ? "joinme.cancel-own"
                                        : "joinme.cancel-none"));
            } else {
                // without an own JoinMe, cancelling needs a named target
                send(sender, switches.cancelsOthers(permission)
                        ? "joinme.cancel-usage"
                        : "general.players-only");
            }
            return;
        }
        // Naming a target always needs cancelsOthers, even when the named JoinMe is the sender's
        // own.
        if (!switches.cancelsOthers(permission)) {
            send(sender, "general.no-permission");
            return;
        }
        String typed = args[1];
        // The active JoinMes are fetched, then matched, then cancelled by id. A false cancel
        // result becomes empty, so a typed name that matches nothing and a cancel that did nothing
        // both answer cancel-unknown with the typed text.
        joinMe.active()
                .thenCompose(all -> {
                    Optional<JoinMe> target = match(all, typed);
                    if (target.isEmpty()) {
                        return CompletableFuture.completedFuture(Optional.<JoinMe>empty());
                    }
                    return joinMe.cancel(target.get().id())
                            .thenApply(done -> done ? target : Optional.<JoinMe>empty());
                })
                .whenComplete((cancelled, error) -> {
                    if (error != null) {
                        send(sender, "joinme.unavailable");
                    } else if (cancelled.isEmpty()) {
                        send(sender, "joinme.cancel-unknown",
                                Placeholder.unparsed("target", typed));
                    } else {
                        send(sender, "joinme.cancel-done", view.resolver(sender, cancelled.get()));
                    }
                });
    }

    private void join(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "general.players-only");
            return;
        }
        // The id is lowercased before the check and before the call, so a player may type it in
        // any case. A missing or invalid id answers join-not-found without asking PaperJoinMe.
        if (args.length < 2 || !JoinMeCodec.validId(args[1].toLowerCase(Locale.ROOT))) {
            send(player, "joinme.join-not-found");
            return;
        }
        joinMe.join(player.getUniqueId(), args[1].toLowerCase(Locale.ROOT)).whenComplete((result, error) -> {
            if (error != null) {
                send(player, "joinme.failed");
                return;
            }
            // A result without a JoinMe gets an empty resolver, so the answer has no JoinMe
            // placeholders filled.
            TagResolver resolver = result.joinMe()
                    .map(found -> view.resolver(player, found))
                    .orElseGet(TagResolver::empty);
            send(player, JoinMeTexts.joined(result.status()), resolver);
        });
    }

    /**
     * Lines follow the order of visible, which never contains join. For a player holding only
     * torvaren.joinme with all switches on, the help shows create, preview, list and
     * help-cancel-own.
     */
    private void help(CommandSender sender, JoinMeSubCommands switches, Predicate<String> permission) {
        List<Component> lines = new ArrayList<>();
        lines.add(view.render(sender, "joinme.help-header"));
        for (String action : switches.visible(permission)) {
            // help is already open, so it gets no line of its own.
            if (JoinMeSubCommands.HELP.equals(action)) {
                continue;
            }
            // cancel has one line for the own JoinMe and one for others'
            if (JoinMeSubCommands.CANCEL.equals(action)) {
                if (permission.test(JoinMeSubCommands.CREATE_PERMISSION)) {
                    lines.add(view.render(sender, "joinme.help-cancel-own"));
                }
                if (switches.cancelsOthers(permission)) {
                    lines.add(view.render(sender, "joinme.help-cancel"));
                }
                continue;
            }
            // Every other action maps straight to a key, e.g. list to joinme.help-list.
            lines.add(view.render(sender, "joinme.help-" + action));
        }
        deliver(sender, lines);
    }

    /**
     * Id first, then creator or shown name, ignoring case. The first hit wins.
     */
    private static Optional<JoinMe> match(List<JoinMe> joinMes, String typed) {
        // The first pass compares ids with the lowercased text, the second compares creator and
        // shown name with the typed text, ignoring case. So an id match wins even when a JoinMe
        // earlier in the list has a creator or shown name equal to that text.
        String wanted = typed.toLowerCase(Locale.ROOT);
        for (JoinMe candidate : joinMes) {
            if (candidate.id().equals(wanted)) {
                return Optional.of(candidate);
            }
        }
        for (JoinMe candidate : joinMes) {
            if (candidate.creatorName().equalsIgnoreCase(typed) || candidate.shownName().equalsIgnoreCase(typed)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Falls back to "default" when the directory does not know this server's id.
     */
    private String ownGroup() {
        return directory.byName(config.serverId())
                .map(NetworkServer::group)
                .orElse("default");
    }

    private void send(CommandSender sender, String messageKey, TagResolver... resolvers) {
        deliver(sender, List.of(view.render(sender, messageKey, resolvers)));
    }

    /**
     * Sends on the primary thread; when the task cannot be scheduled, sends
     * directly.
     */
    private void deliver(CommandSender sender, List<Component> lines) {
        // On the primary thread the lines are sent at once, so direct command answers appear
        // without a tick of delay. Otherwise they go into a scheduled task. runTask throws a
        // RuntimeException when the plugin cannot schedule, such as while it is disabled, and then
        // the lines are sent from the current thread.
        Runnable send = () -> lines.forEach(((Audience) sender)::sendMessage);
        if (plugin.getServer().isPrimaryThread()) {
            send.run();
            return;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, send);
        } catch (RuntimeException disabled) {
            send.run();
        }
    }
}
