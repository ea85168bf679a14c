/*
 * Runs the stats command and its tab completion. Both first check the permission and that a stats
 * service is present, and parsing checks arguments against the service's game ids and the names of
 * online players. The target comes straight from the sending player, or else from an asynchronous
 * lookup through the player service. Its figures are fetched, grouped and paged by StatsView, then
 * rendered as a clickable game list or as stat lines with ranks. Rendering happens in future
 * callbacks, so every message goes through deliver. Game entries, page arrows and the back line
 * rerun the command with arguments built by StatsArguments.command.
 */
package net.torvaren.core.stats;

import static net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.player.NetworkPlayer;
import net.torvaren.api.player.PlayerService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.stats.PlayerStats;
import net.torvaren.api.stats.StatDefinition;
import net.torvaren.api.stats.StatGame;
import net.torvaren.api.stats.StatPeriod;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.stats.DocumentStatsService;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /stats [player] [game] [page]} — one view of a player's
 * {@link PlayerStats}, across every game.
 *
 * <p>A player sees their own. With {@link #OTHERS_PERMISSION} they name
 * anyone else. The second argument narrows the view to one game; a third
 * pages through it.
 *
 * <p>The view chooses its own shape, see {@link StatsView}: a player with a
 * handful of statistics sees them all, grouped by game; a player with
 * many is shown the games, and a click expands one. The threshold is
 * {@link StatsSettings} → {@code gameListAbove}.
 *
 * <p>The figures are fetched fresh for every invocation.
 */
@Singleton
public final class StatsCommand implements TabExecutor {

    /** May run the command at all. */
    public static final String PERMISSION = "torvaren.command.stats";

    /** May look another player's statistics up. */
    public static final String OTHERS_PERMISSION = "torvaren.command.stats.others";

    /** How many statistics a game hover shows before it says "… and N more". */
    static final int HOVER_STATS = 6;

    private final TorvarenCorePlugin plugin;
    /**
     * Holds an optional stats service; while it is empty, both the command and tab completion
     * behave as if the sender lacked permission.
     */
    private final PaperStats stats;
    private final StatsSettings settings;
    private final StatTexts texts;
    private final PlayerService players;
    private final ProfileService profiles;
    private final LocaleService locale;
    private final CoreConfig config;

    @Inject
    public StatsCommand(
            TorvarenCorePlugin plugin,
            PaperStats stats,
            StatsSettings settings,
            StatTexts texts,
            PlayerService players,
            ProfileService profiles,
            LocaleService locale,
            CoreConfig config) {
        this.plugin = plugin;
        this.stats = stats;
        this.settings = settings;
        this.texts = texts;
        this.players = players;
        this.profiles = profiles;
        this.locale = locale;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A missing stats service gets the same no-permission reply as a missing permission, so
        // the sender cannot tell the two apart.
        if (!sender.hasPermission(PERMISSION) || stats.service().isEmpty()) {
            send(sender, "general.no-permission");
            return true;
        }
        DocumentStatsService service = stats.service().get();
        // Built fresh on every call from the service's games, so the parser knows every game id
        // and not only those the target has figures for.
        Set<String> gameIds = gameIds(service);
        // The parser gets one predicate for game ids and one for exact online names. Any result
        // other than Show falls back to the usage message.
        StatsArguments.Result parsed =
                StatsArguments.parse(args, gameIds::contains, name -> Bukkit.getPlayerExact(name) != null);
        if (!(parsed instanceof StatsArguments.Show show)) {
            usage(sender);
            return true;
        }

        // Null for the console; the player service receives this null viewer as it is.
        UUID viewer = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        // Naming yourself, in any case, takes the self path. For example, sender Steve typing
        // "/stats steve" needs no others permission and triggers no lookup.
        boolean own = !show.self() && sender instanceof Player self && show.player().equalsIgnoreCase(self.getName());
        if (show.self() || own) {
            // The self path needs a Player, so a console sender that named no player gets the
            // usage text instead.
            if (!(sender instanceof Player self)) {
                usage(sender);
                return true;
            }
            // The third Target field is the name the clickable links put back into the command;
            // here it is the sender's own name.
            show(sender, service, new Target(self.getUniqueId(), players.displayName(viewer, self.getUniqueId()), self.getName()),
                    show.game(), show.page());
            return true;
        }

        if (!sender.hasPermission(OTHERS_PERMISSION)) {
            send(sender, "general.no-permission");
            return true;
        }

        String requested = show.player();
        // The lookup is asynchronous, so this callback may run off the main thread; the replies
        // are safe there only because send routes through deliver. An error, a null result and an
        // empty result all give player-not-found, quoting the name as typed.
        players.resolve(viewer, requested).whenComplete((found, error) -> {
            if (error != null || found == null || found.isEmpty()) {
                send(sender, "general.player-not-found", Placeholder.unparsed("player", requested));
                return;
            }
            NetworkPlayer resolved = found.get();
            String shown = players.displayName(viewer, resolved);
            // The reply carries the displayed nick and the same key used for a player without
            // figures, so the two cases read alike.
            if (resolved.nicked() && !players.revealsRealName(viewer, resolved.uuid())) {
                // The player is on the network, but their statistics are not anyone's to read
                // while they wear a nick.
                send(sender, "stats.none", Placeholder.unparsed("player", shown));
                return;
            }
            // The name as typed, not the resolved display name, becomes the command name used by
            // later links.
            show(sender, service, new Target(resolved.uuid(), shown, requested), show.game(), show.page());
        });
        return true;
    }

    private void show(CommandSender sender, DocumentStatsService service, Target target, String game, int page) {
        Locale language = language(sender);
        // thenCompose keeps the optional rank lookup in the same chain. A failure in fetching,
        // grouping, rendering or ranking therefore reaches the one exceptionally handler, which
        // logs it and sends stats.failed.
        stats.fresh(target.uuid()).thenCompose(all -> {
            List<StatsView.Group> groups = StatsView.groups(all, service.definitions(), service::definition, service.games(), game);
            if (groups.isEmpty()) {
                // With no game filter, an empty id still fills the game placeholder, so texts.game
                // is never given null.
                send(sender, game == null ? "stats.none" : "stats.none-game",
                        Placeholder.unparsed("player", target.shown()),
                        Placeholder.component("game", texts.game(game == null ? "" : game, language)));
                return CompletableFuture.completedFuture(null);
            }
            // The sheet decides the layout and clamps or selects the page from the configured page
            // size, the gameListAbove threshold and the requested page.
            StatsView.Sheet sheet = StatsView.sheet(
                    groups, game, settings.command().pageSize(), settings.command().gameListAbove(), page);

            // The game list shows only all-time values and no ranks, so it is delivered at once
            // without a second asynchronous call.
            if (sheet.layout() == StatsView.Layout.GAMES) {
                deliver(sender, gameList(service, all, target, groups.size(), sheet, language));
                return CompletableFuture.completedFuture(null);
            }

            // Ranks are requested only for the keys on the current sheet, and only for the
            // all-time period.
            return service.ranks(all, sheet.keys(), StatPeriod.ALL_TIME).thenAccept(ranks ->
                    deliver(sender, statLines(service, all, target, game, sheet, ranks, language,
                            StatsView.groups(all, service.definitions(), service::definition, service.games(), null).size())));
        }).exceptionally(error -> {
            // The log names the target's UUID and the cause; the sender sees only a generic
            // failure message.
            plugin.getLogger().log(Level.WARNING, "Could not show the stats of " + target.uuid(), error);
            send(sender, "stats.failed");
            return null;
        });
    }

    private Component statLines(
            DocumentStatsService service,
            PlayerStats all,
            Target target,
            String game,
            StatsView.Sheet sheet,
            Map<String, OptionalInt> ranks,
            Locale language,
            int allGames) {
        List<Component> lines = new ArrayList<>();

        lines.add(game == null
                ? locale.render("stats.header", language, unparsed("player", target.shown()))
                : locale.render("stats.header-game", language,
                unparsed("player", target.shown()), Placeholder.component("game", texts.game(game, language))));

        for (StatsView.Group group : sheet.groups()) {
            // Per-game subheadings appear only in the all-games view; with a game chosen, the
            // header already names it.
            if (game == null) {
                lines.add(locale.render("stats.game", language,
                        Placeholder.component("game", texts.game(group.game(), language))));
            }
            for (StatDefinition definition : group.stats()) {
                lines.add(line(service, all, definition, ranks, language));
            }
        }

        if (sheet.pages() > 1) {
            lines.add(pager(target, game, sheet, language));
        }
        // The back line appears only when a game was chosen and the player's count of all games,
        // passed from show, exceeds gameListAbove. Its click reruns the command with no game on page 1.
        if (game != null && allGames > settings.command().gameListAbove()) {
            lines.add(locale.render("stats.back", language)
                    .clickEvent(ClickEvent.runCommand(StatsArguments.command(target.command(), null, 1)))
                    .hoverEvent(HoverEvent.showText(locale.render("stats.back-hover", language))));
        }
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    private Component gameList(
            DocumentStatsService service,
            PlayerStats all,
            Target target,
            int count,
            StatsView.Sheet sheet,
            Locale language) {
        List<Component> lines = new ArrayList<>();
        // The count is the number of groups across all pages, not just those shown on this page.
        lines.add(locale.render("stats.games-header", language,
                unparsed("player", target.shown()), unparsed("count", Integer.toString(count))));

        for (StatsView.Group group : sheet.groups()) {
            Component game = texts.game(group.game(), language);
            // The first statistic of each group is its preview value. getFirst throws on an empty
            // list, so every group reaching here must hold at least one statistic.
            StatDefinition first = group.stats().getFirst();

            Component line = locale.render("stats.game-entry", language,
                    Placeholder.component("game", game),
                    unparsed("count", Integer.toString(group.stats().size())),
                    Placeholder.component("first", locale.render("stats.game-first", language,
                            Placeholder.component("stat", texts.name(first, language)),
                            unparsed("value", value(service, all, first, StatPeriod.ALL_TIME, language)))));

            List<Component> hover = new ArrayList<>();
            // The hover lists at most HOVER_STATS entries. For example, a game with 9 statistics
            // shows 6 lines and then a "more" line with count 3.
            for (StatDefinition definition : group.stats().stream().limit(HOVER_STATS).toList()) {
                hover.add(locale.render("stats.game-hover-line", language,
                        Placeholder.component("stat", texts.name(definition, language)),
                        unparsed("value", value(service, all, definition, StatPeriod.ALL_TIME, language))));
            }
            if (group.stats().size() > HOVER_STATS) {
                hover.add(locale.render("stats.game-hover-more", language,
                        unparsed("count", Integer.toString(group.stats().size() - HOVER_STATS))));
            }
            // An empty line separates the listed figures from the click hint.
            hover.add(Component.empty());
            hover.add(locale.render("stats.game-hover-click", language, Placeholder.component("game", game)));

            // Clicking a game reruns the command for that game, starting on page 1.
            lines.add(line
                    .clickEvent(ClickEvent.runCommand(StatsArguments.command(target.command(), group.game(), 1)))
                    .hoverEvent(HoverEvent.showText(Component.join(JoinConfiguration.newlines(), hover))));
        }

        if (sheet.pages() > 1) {
            // The null game keeps the page arrows inside the game list instead of any single game.
            lines.add(pager(target, null, sheet, language));
        }
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    /**
     * The page line. The arrows are links; at the ends the "-none" variants
     * are shown instead.
     */
    private Component pager(Target target, String game, StatsView.Sheet sheet, Locale language) {
        // At either end the plain "-none" text replaces the link. For example, page 1 of 3 shows
        // previous-none and a next link to page 2.
        Component previous = sheet.page() > 1
                ? link("stats.page-previous", target, game, sheet.page() - 1, language)
                : locale.render("stats.page-previous-none", language);
        Component next = sheet.page() < sheet.pages()
                ? link("stats.page-next", target, game, sheet.page() + 1, language)
                : locale.render("stats.page-next-none", language);
        return locale.render("stats.page", language,
                Placeholder.component("previous", previous),
                Placeholder.component("next", next),
                unparsed("page", Integer.toString(sheet.page())),
                unparsed("pages", Integer.toString(sheet.pages())));
    }

    private Component link(String key, Target target, String game, int page, Locale language) {
        // The link reruns the command for the same target and game on the given page, and its
        // hover names that page.
        return locale.render(key, language)
                .clickEvent(ClickEvent.runCommand(StatsArguments.command(target.command(), game, page)))
                .hoverEvent(HoverEvent.showText(
                        locale.render("stats.page-hover", language, unparsed("page", Integer.toString(page)))));
    }

    private Component line(
            DocumentStatsService service,
            PlayerStats all,
            StatDefinition definition,
            Map<String, OptionalInt> ranks,
            Locale language) {
        // A key missing from the rank map counts as unranked, and its rank placeholder renders as
        // an empty component.
        OptionalInt rank = ranks.getOrDefault(definition.key(), OptionalInt.empty());
        Component rankText = rank.isPresent()
                ? locale.render("stats.rank", language, unparsed("rank", Integer.toString(rank.getAsInt())))
                : Component.empty();

        List<Component> hover = new ArrayList<>();
        for (StatPeriod period : List.of(StatPeriod.WEEKLY, StatPeriod.MONTHLY)) {
            if (service.periods().contains(period)) {
                hover.add(locale.render("stats.hover", language,
                        Placeholder.component("period", texts.period(period, language)),
                        unparsed("value", value(service, all, definition, period, language))));
            }
        }

        Component line = locale.render("stats.line", language,
                Placeholder.component("stat", texts.name(definition, language)),
                unparsed("value", value(service, all, definition, StatPeriod.ALL_TIME, language)),
                Placeholder.component("rank", rankText));

        return hover.isEmpty() ? line : line.hoverEvent(HoverEvent.showText(
                Component.join(JoinConfiguration.newlines(), hover)));
    }

    private static String value(DocumentStatsService service, PlayerStats all, StatDefinition definition, StatPeriod period, Locale language) {
        // Reads the raw figure for one key and period, then lets the service format it for the
        // locale.
        return service.format(definition.key(), all.value(definition.key(), period), language);
    }

    /**
     * Every game a statistic can carry, with {@code general} always last, so
     * the tab list and the argument parser know every game id, not only those
     * a player has figures for.
     */
    private Set<String> gameIds(DocumentStatsService service) {
        Set<String> ids = new LinkedHashSet<>();
        for (StatGame game : service.games()) {
            ids.add(game.id());
        }
        // Removing and re-adding moves general to the end of the insertion order. It also adds
        // general even when the service lists no such game.
        ids.remove("general");
        ids.add("general");
        return ids;
    }

    private void usage(CommandSender sender) {
        // The others permission decides whether the usage text offers a player argument.
        send(sender, sender.hasPermission(OTHERS_PERMISSION) ? "stats.usage" : "stats.usage-self");
    }

    private Locale language(CommandSender sender) {
        // Players get their own locale; the console falls back to the configured default language
        // tag.
        return sender instanceof Player player
                ? PlayerLocales.of(player, profiles)
                : Locale.forLanguageTag(config.defaultLocale());
    }

    /** Render in the recipient's language and deliver on the main thread. */
    private void send(CommandSender sender, String key, TagResolver... resolvers) {
        deliver(sender, locale.render(key, language(sender), resolvers));
    }

    private void deliver(CommandSender sender, Component message) {
        // Messages are fully rendered before this point, so only the sendMessage call is scheduled
        // onto the main thread when running elsewhere.
        if (Bukkit.isPrimaryThread()) {
            sender.sendMessage(message);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(message));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(PERMISSION) || stats.service().isEmpty()) {
            return List.of();
        }
        UUID viewer = sender instanceof Player player ? player.getUniqueId() : null;
        // Suggestions come in the gameIds order, with general last.
        List<String> games = List.copyOf(gameIds(stats.service().get()));
        return switch (args.length) {
            case 1 -> {
                // With the others permission, names come from the player service's suggestions.
                // Otherwise a player is offered only their own name and the console nothing.
                List<String> names = new ArrayList<>(sender.hasPermission(OTHERS_PERMISSION)
                        ? players.suggestions(viewer, args[0])
                        : sender instanceof Player self ? filter(List.of(self.getName()), args[0]) : List.of());
                if (sender instanceof Player) {
                    // A name or a game, either is a sensible first argument, so offer both.
                    names.addAll(filter(games, args[0]));
                }
                // The LinkedHashSet drops duplicates, such as a name equal to a game id, while
                // keeping names ahead of games.
                yield List.copyOf(new LinkedHashSet<>(names));
            }
            // The second position offers games regardless of what the first holds. Positions
            // beyond it, such as the page, get no suggestions.
            case 2 -> filter(games, args[1]);
            default -> List.of();
        };
    }

    private static List<String> filter(List<String> options, String input) {
        // Lowercasing in Locale.ROOT makes the prefix match independent of the server's locale. An
        // empty input matches every option.
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Holds three parts: uuid for fetching figures, shown for message placeholders, and command
     * for the name written into rerun commands.
     */
    private record Target(UUID uuid, String shown, String command) {
    }
}
