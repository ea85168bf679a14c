/*
 * Loads the stats settings from a YAML file through Configurate and turns them into one immutable
 * record. The load path has these steps: make sure the folder exists, parse the file or start from
 * an empty node, add any missing default values, save only if something was added, apply the
 * header and key comments, then read the node tree. Reading never stops at a bad value. Each bad
 * value is replaced by a fallback and a message is added to problems. The nested records hold the
 * placeholder sync, the /stats layout and the built-in keys, and service() passes the part the
 * stats service needs.
 */
package net.torvaren.core.stats;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.stats.StatDefinition;
import net.torvaren.api.stats.StatFormat;
import net.torvaren.api.stats.StatKeys;
import net.torvaren.api.stats.StatOrder;
import net.torvaren.shared.config.YamlComments;
import net.torvaren.shared.reward.RewardConfig;
import net.torvaren.shared.stats.DocumentStatsService;
import net.torvaren.shared.stats.GameConfig;
import net.torvaren.shared.stats.StatNumbers;
import net.torvaren.shared.stats.StatPeriods;
import net.torvaren.shared.time.DayClock;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * The settings file {@code stats.yml}: the weekly and monthly periods, the top lists, the
 * games and stats shown in /stats, what TORVAREN counts itself, and how the stats of other
 * plugins are read through stat sources or PlaceholderAPI placeholders.
 *
 * @param periods the weekly and monthly resets
 * @param refreshSeconds how often an active top list is rebuilt
 * @param cacheSize how many entries a top list keeps, ranks below it are counted
 * @param sharedRanks whether equal values share a rank
 * @param showUnlisted whether keys without a stats.yml entry appear in /stats
 * @param profileEntry whether the lobby profile menu shows a stats entry at all
 * @param profileLimit at most how many stats the profile menu shows
 * @param builtIn keys of TORVAREN's own stats, empty when one is turned off
 * @param games the games in /stats
 * @param definitions configured stats
 * @param placeholders PlaceholderAPI placeholders registered per stat key
 * @param placeholderSync placeholder sync cadence and number format
 * @param command layout of /stats
 * @param sourceTimeoutMillis longest wait for a stat source before it is skipped
 * @param problems what could not be read
 */
public record StatsSettings(
        StatPeriods periods,
        int refreshSeconds,
        int cacheSize,
        boolean sharedRanks,
        boolean showUnlisted,
        boolean profileEntry,
        int profileLimit,
        BuiltIn builtIn,
        List<GameConfig> games,
        List<StatDefinition> definitions,
        Map<String, String> placeholders,
        PlaceholderSync placeholderSync,
        Command command,
        long sourceTimeoutMillis,
        List<String> problems
) {

    /**
     * How placeholder-backed stats are synced and how their numbers are read.
     *
     * @param minutes how often the players on this server are read, 0 joins and leaves only
     * @param joinDelaySeconds wait after a join before reading, so the source can load first
     * @param decimal how a placeholder number with separators is read
     */
    public record PlaceholderSync(int minutes, int joinDelaySeconds, StatNumbers.Decimal decimal) {

        /** What a first-time file uses. */
        public static final PlaceholderSync DEFAULT = new PlaceholderSync(
                DEFAULT_SYNC_MINUTES,
                DEFAULT_JOIN_DELAY_SECONDS,
                StatNumbers.Decimal.AUTO
        );

        /**
         * Clamps the values so every instance is in range, no matter whether it was read from the
         * file or built in code. For example, 2000 minutes becomes 1440, -5 becomes 0, a 900
         * second delay becomes 300, and a null decimal becomes AUTO. Because of this, read()
         * passes the raw file values through without clamping them itself.
         */
        public PlaceholderSync {
            minutes = Math.clamp(minutes, 0, 1440);
            joinDelaySeconds = Math.clamp(joinDelaySeconds, 0, 300);
            decimal = decimal == null ? StatNumbers.Decimal.AUTO : decimal;
        }
    }

    /**
     * The layout of {@code /stats}.
     *
     * @param pageSize stat lines per page
     * @param gameListAbove with more games than this, {@code /stats} first shows a clickable
     *     game list
     */
    public record Command(int pageSize, int gameListAbove) {

        /** What a first-time file uses. */
        public static final Command DEFAULT = new Command(DEFAULT_PAGE_SIZE, DEFAULT_GAME_LIST_ABOVE);

        /**
         * Clamps pageSize to 3..30 and gameListAbove to 1..50. For example, a page size of 1
         * becomes 3 and a gameListAbove of 0 becomes 1. read() relies on these clamps and passes
         * the file values unchanged.
         */
        public Command {
            pageSize = Math.clamp(pageSize, 3, 30);
            gameListAbove = Math.clamp(gameListAbove, 1, 50);
        }
    }

    /**
     * The keys of TORVAREN's own stats. An empty key turns that stat off.
     *
     * @param votes key of the vote count
     * @param dailyClaims key of the daily reward count
     * @param dailyStreak key of the longest login streak
     */
    public record BuiltIn(String votes, String dailyClaims, String dailyStreak) {

        /**
         * Serves two purposes: fillDefaults writes these values into a file that lacks them, and
         * key() falls back to them when the file holds an invalid key.
         */
        public static final BuiltIn DEFAULT = new BuiltIn("votes", "daily.claims", "daily.streak");

        /** The votes key, empty when the stat is off. */
        public Optional<String> votesKey() {
            // Both null and the empty string give an empty Optional. read() stores "" for a blank
            // file value, so a blank entry turns the stat off.
            return Optional.ofNullable(votes).filter(key -> !key.isEmpty());
        }

        /** The daily claims key, empty when the stat is off. */
        public Optional<String> claimsKey() {
            return Optional.ofNullable(dailyClaims).filter(key -> !key.isEmpty());
        }

        /** The daily streak key, empty when the stat is off. */
        public Optional<String> streakKey() {
            return Optional.ofNullable(dailyStreak).filter(key -> !key.isEmpty());
        }
    }

    /**
     * Also appears in the problem message when the file cannot be parsed.
     */
    public static final String FILE_NAME = "stats.yml";

    /**
     * These defaults are compile-time int constants, so the DEFAULT records of the nested types
     * inline them and do not depend on the order in which the classes are initialised. Each one is
     * used twice: fillDefaults writes it into the file, and read() uses it when a key is missing.
     */
    static final int DEFAULT_REFRESH_SECONDS = 60;

    static final int DEFAULT_CACHE_SIZE = 100;

    static final int DEFAULT_PROFILE_LIMIT = 6;

    static final int DEFAULT_SYNC_MINUTES = 5;

    static final int DEFAULT_JOIN_DELAY_SECONDS = 10;

    static final int DEFAULT_PAGE_SIZE = 10;

    static final int DEFAULT_GAME_LIST_ABOVE = 3;

    /**
     * The games written into a fresh file: {@code general} for votes, {@code daily} for the
     * daily rewards, and an example game.
     */
    private static final List<GameSeed> GAME_SEEDS = List.of(
            new GameSeed("general", "General", "Allgemein", "NETHER_STAR", "#22D3EE", 0,
                    List.of("votes")),
            new GameSeed("daily", "Daily rewards", "Tagesbelohnungen", "CHEST", "#FBBF24", 10,
                    List.of("streak")),
            new GameSeed("example", "Example", "Beispiel", "DIAMOND_SWORD", "#F472B6", 20,
                    List.of("wins"))
    );

    /**
     * The stats written into a fresh file: TORVAREN's own votes, daily streak and daily
     * claims, plus example keys for another plugin to count.
     */
    private static final List<Seed> SEEDS = List.of(
            new Seed("votes", "Votes", "Stimmen", StatFormat.NUMBER,
                    StatOrder.HIGHEST, true),
            new Seed("daily.streak", "Best login streak", "Beste Login-Serie", StatFormat.NUMBER,
                    StatOrder.HIGHEST, true),
            new Seed("daily.claims", "Daily rewards", "Tagesbelohnungen", StatFormat.NUMBER,
                    StatOrder.HIGHEST, false),
            new Seed("example.wins", "Wins", "Siege", StatFormat.NUMBER,
                    StatOrder.HIGHEST, true),
            new Seed("example.games", "Games played", "Gespielte Runden", StatFormat.NUMBER,
                    StatOrder.HIGHEST, false)
    );

    /**
     * The file's own introduction, followed by the shared YamlComments.TEXT_HELP lines. load()
     * passes the combined list to YamlComments.apply each time it loads successfully.
     */
    private static final List<String> HEADER = Stream.concat(
            Stream.of(
                    "Statistics and leaderboards. Game plugins count stats through torvaren.stats(), for example",
                    "bedwars.wins or bedwars.kills. A key has lower case letters, digits, dots and dashes, the part",
                    "before the first dot is the game (/stats <player> bedwars). Every server reads its own copy.",
                    "With MONGO or MYSQL storage every server sees the same numbers, with LOCAL or SQLITE each its own.",
                    "",
                    "Stats of other plugins show up without any setup: pushed keys get a name made from the key",
                    "(bedwars.final-kills is Final kills under Bedwars). Plugins with their own storage register a",
                    "stat source, plugins without an API are read through PlaceholderAPI (placeholder under stats).",
                    ""
            ),
            YamlComments.TEXT_HELP.stream()
    ).toList();

    /**
     * Keyed by the dotted node paths that fillDefaults writes, such as periods.time-zone.
     * Map.ofEntries rejects duplicate keys while the class initialises, so every path can appear
     * only once.
     */
    private static final Map<String, List<String>> COMMENTS = Map.ofEntries(
            Map.entry("periods", List.of(
                    "Besides the all time value every stat keeps a weekly and a monthly total.",
                    "They start at 0 again when the week or the month begins."
            )),
            Map.entry("periods.time-zone", List.of(
                    "Time zone of the resets, for example Europe/Berlin. server uses the time zone of the machine."
            )),
            Map.entry("periods.reset-time", List.of(
                    "Time of day the new week and month begin, for example 00:00."
            )),
            Map.entry("periods.week-starts", List.of(
                    "First day of the week: monday, sunday, ..."
            )),
            Map.entry("periods.weekly", List.of(
                    "false turns the weekly totals off."
            )),
            Map.entry("periods.monthly", List.of(
                    "false turns the monthly totals off."
            )),
            Map.entry("leaderboards", List.of(
                    "Top lists are built from one read of all stats and kept in memory, never read on every call."
            )),
            Map.entry("leaderboards.refresh-seconds", List.of(
                    "How often a top list that is in use is rebuilt. Lists nobody asked for in the last ten",
                    "minutes are not rebuilt."
            )),
            Map.entry("leaderboards.cache-size", List.of(
                    "Entries kept per top list. Ranks below it are counted from the values."
            )),
            Map.entry("leaderboards.shared-ranks", List.of(
                    "true gives equal values the same rank (1, 1, 3). false ranks the one who reached the",
                    "value first higher (1, 2, 3)."
            )),
            Map.entry("show-unlisted", List.of(
                    "Shows stats in /stats that are not listed under stats below, with a name made from the key."
            )),
            Map.entry("sources", List.of(
                    "Stat sources of plugins that keep their stats in their own storage."
            )),
            Map.entry("sources.timeout-millis", List.of(
                    "Longest wait for a source. A source that takes longer is skipped and the stored values show."
            )),
            Map.entry("placeholder-sync-minutes", List.of(
                    "Stats with a placeholder are read for the players on this server when they join, when they",
                    "leave and every this many minutes, then written to the shared stats. The same run reads the",
                    "stat sources of these players again. 0 reads only on join and on leave."
            )),
            Map.entry("placeholder-join-delay-seconds", List.of(
                    "Wait after a join before the placeholders are read, so the other plugin can load its data."
            )),
            Map.entry("placeholder-decimal-separator", List.of(
                    "How a placeholder value is read: auto guesses from the text (1,234 and 1.234 are thousands,",
                    "1.5 and 1,5 are decimals), . or , fixes the decimal separator."
            )),
            Map.entry("command", List.of(
                    "Layout of /stats."
            )),
            Map.entry("command.page-size", List.of(
                    "Stat lines per page, 3 to 30."
            )),
            Map.entry("command.game-list-above", List.of(
                    "With more games than this, /stats first shows a clickable list of the games."
            )),
            Map.entry("profile", List.of(
                    "Stats entry in the lobby profile menu."
            )),
            Map.entry("profile.limit", List.of(
                    "At most this many stats with in-profile: true appear there."
            )),
            Map.entry("built-in", List.of(
                    "Stats TORVAREN counts itself. An empty key turns one off.",
                    "votes: one per vote reward, daily-claims: one per daily reward,",
                    "daily-streak: the longest login streak."
            )),
            Map.entry("games", List.of(
                    "The games in /stats. Plugins can register the same through the API, values here win.",
                    "name: a text, a message key or one text per language. icon: a material for menus.",
                    "color: #RRGGBB or a colour name such as gold. order: lower comes first.",
                    "featured: stats shown first, with or without the game in front (wins or bedwars.wins)."
            )),
            Map.entry("stats", List.of(
                    "Shown name, format and order per stat key.",
                    "name: a text, a message key or one text per language (en, de, ...).",
                    "format: number (1,234), plain (1234), duration (seconds as 1:02:03), millis (1:02.345)",
                    "or decimal (the value divided by 100, for example a K/D of 1.25 stored as 125).",
                    "order: highest (most wins first) or lowest (fastest time first).",
                    "in-stats shows it in /stats, in-profile in the lobby profile menu.",
                    "placeholder: reads the value through PlaceholderAPI, for example \"%bedwars_stats_wins%\".",
                    "Only servers where the placeholder works write the value, so others never overwrite it."
            ))
    );

    /**
     * Copies every collection so that later changes by the caller cannot reach the record.
     * List.copyOf rejects null lists and null elements. The placeholders are copied into a
     * LinkedHashMap so the order of the stats from the file is kept before the map is made
     * unmodifiable. A null sync or command becomes its DEFAULT.
     */
    public StatsSettings {
        games = List.copyOf(games);
        definitions = List.copyOf(definitions);
        placeholders = Collections.unmodifiableMap(new LinkedHashMap<>(placeholders));
        placeholderSync = placeholderSync == null ? PlaceholderSync.DEFAULT : placeholderSync;
        command = command == null ? Command.DEFAULT : command;
        problems = List.copyOf(problems);
    }

    /**
     * The part of the settings the stats service runs on, detached from the file.
     *
     * @return the service settings
     */
    public DocumentStatsService.Settings service() {
        // Converts refreshSeconds to milliseconds as a long, so 60 becomes 60000. The profile
        // flags, built-in keys, placeholders, sync and command layout are not passed to the
        // service.
        return new DocumentStatsService.Settings(
                periods,
                refreshSeconds * 1000L,
                cacheSize,
                sharedRanks,
                showUnlisted,
                definitions,
                games,
                sourceTimeoutMillis
        );
    }

    /**
     * Looks up a game by id.
     *
     * @param id the game id
     * @return the game, empty when it is not configured
     */
    public Optional<GameConfig> game(String id) {
        // A linear search that returns the first game whose id is exactly equal, so the comparison
        // is case-sensitive. The games come from the keys of one YAML map, so their ids do not
        // repeat within one file.
        return games.stream().filter(game -> game.id().equals(id)).findFirst();
    }

    /**
     * The ids of the configured games.
     *
     * @return the game ids
     */
    public List<String> gameIds() {
        // The ids are in the order read() added the games, which is the order in which the games
        // map's children are iterated.
        return games.stream().map(GameConfig::id).toList();
    }

    /**
     * Loads {@code stats.yml}, writing the defaults in place when the file is missing.
     * Existing values are kept, missing ones are appended, and a broken file is replaced by
     * the defaults for this startup without overwriting the original.
     *
     * @param file the file
     * @return the settings
     */
    public static StatsSettings load(Path file) {
        // Parse errors and I/O errors are handled differently. A parse error falls back to
        // defaults and is reported in problems. An I/O error while creating folders, saving or
        // writing comments is rethrown.
        try {
            // toAbsolutePath gives even a bare "stats.yml" a parent, so the folder can be created.
            // createDirectories does nothing if the folder already exists.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            YamlConfigurationLoader loader = loader(file);
            CommentedConfigurationNode root;
            // If the file does not exist, an empty node is used. fillDefaults then fills every
            // value, and the save below writes a complete new file.
            try {
                root = Files.exists(file)
                        ? (CommentedConfigurationNode) loader.load()
                        : (CommentedConfigurationNode) loader.createNode();
            } catch (ConfigurateException exception) {
                // A file that cannot be parsed is never saved or given comments here, so the
                // user's text stays on disk as it was. This startup runs on in-memory defaults,
                // and the parser's message becomes the first problem.
                return read(filled(), List.of(
                        FILE_NAME + " could not be read, using the defaults: " + exception.getMessage()
                ));
            }

            // Saves only when fillDefaults added something, so a complete file is not rewritten on
            // every start.
            if (fillDefaults(root)) {
                loader.save(root);
            }
            // Runs after any save, so the header and comments go onto the file in its final form.
            // It also runs when nothing was added.
            YamlComments.apply(file, HEADER, COMMENTS);
            // Reads the node that is already in memory instead of loading the saved file again.
            return read(root, List.of());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * The settings a fresh installation uses.
     *
     * @return the default settings
     */
    public static StatsSettings defaults() {
        // Follows the same path as a broken file, from a freshly filled node, but starts with no
        // problems.
        return read(filled(), List.of());
    }

    /**
     * Builds a node tree in memory that holds exactly what a new file would contain. Filling an
     * empty root only sets plain values and lists. Any SerializationException is therefore
     * unexpected and is rethrown unchecked.
     */
    private static CommentedConfigurationNode filled() {
        CommentedConfigurationNode root = CommentedConfigurationNode.root();
        try {
            fillDefaults(root);
        } catch (SerializationException exception) {
            throw new IllegalStateException(exception);
        }
        return root;
    }

    static StatsSettings read(ConfigurationNode root, List<String> initial) {
        // Copies the initial messages into a list that can grow, such as the parse error from
        // load(). Every check below adds to this list instead of throwing.
        List<String> problems = new ArrayList<>(initial);

        ConfigurationNode periods = root.node("periods");
        String zoneText = periods.node("time-zone").getString("server");
        // Each period value uses the same pattern: read the text with a default for a missing key,
        // parse it, and if parsing fails add a problem and use the fixed fallback. For the time
        // zone the fallback is the system default, for the reset time it is midnight, and for the
        // week start it is Monday.
        ZoneId zone = DayClock.zone(zoneText).orElseGet(() -> {
            problems.add("periods.time-zone '" + zoneText + "' is unknown, using the server time zone");
            return ZoneId.systemDefault();
        });
        String timeText = periods.node("reset-time").getString("00:00");
        LocalTime reset = DayClock.time(timeText).orElseGet(() -> {
            problems.add("periods.reset-time '" + timeText + "' is no time such as 00:00, using 00:00");
            return LocalTime.MIDNIGHT;
        });
        String weekText = periods.node("week-starts").getString("monday");
        DayOfWeek weekStart = StatPeriods.weekday(weekText).orElseGet(() -> {
            problems.add("periods.week-starts '" + weekText + "' is no weekday, using monday");
            return DayOfWeek.MONDAY;
        });
        // The weekly and monthly flags default to true when their keys are missing.
        StatPeriods statPeriods = new StatPeriods(
                new DayClock(zone, reset),
                weekStart,
                periods.node("weekly").getBoolean(true),
                periods.node("monthly").getBoolean(true)
        );

        ConfigurationNode boards = root.node("leaderboards");
        // Values outside the range are clamped silently, without a problem message. A refresh of 1
        // becomes 5 and 7200 becomes 3600. A cache size of 5 becomes 10 and 5000 becomes 1000.
        int refresh = Math.clamp(
                boards.node("refresh-seconds").getInt(DEFAULT_REFRESH_SECONDS),
                5,
                3600
        );
        int cache = Math.clamp(
                boards.node("cache-size").getInt(DEFAULT_CACHE_SIZE),
                10,
                1000
        );

        List<GameConfig> games = new ArrayList<>();
        // Games are added in the order the map iterates its children. game() leaves out entries
        // with an invalid id, and it has already recorded why.
        root.node("games").childrenMap().forEach((id, node) -> game(id.toString(), node, problems)
                .ifPresent(games::add));

        List<StatDefinition> definitions = new ArrayList<>();
        Map<String, String> placeholders = new LinkedHashMap<>();
        // Each child of stats becomes one definition. A key such as daily.streak is a single YAML
        // key here, not a nested path.
        root.node("stats").childrenMap().forEach((key, node) -> {
            String raw = key.toString();
            // An invalid key skips the whole entry, including its placeholder, so neither a
            // definition nor a mapping is created for it.
            if (!StatKeys.valid(raw)) {
                problems.add("stats." + raw + " is no valid stat key, use " + StatKeys.KEY.pattern());
                return;
            }
            // Format and order are read as text and default to the ids of NUMBER and HIGHEST. They
            // are resolved below, where unknown text adds a problem and falls back.
            String format = node.node("format").getString(StatFormat.NUMBER.id());
            String order = node.node("order").getString(StatOrder.HIGHEST.id());
            // The problems list is passed on so that the name lookup can report its own errors
            // under the path stats.<key>.name. An empty result is stored as a null name.
            NoticeText name = RewardConfig.text(node.node("name"), "stats." + raw + ".name", problems)
                    .orElse(null);
            // The definition keeps the raw key. The placeholder map below uses StatKeys.key(raw).
            // Without these keys, in-stats defaults to true and in-profile to false.
            definitions.add(new StatDefinition(
                    raw,
                    name,
                    StatFormat.byId(format).orElseGet(() -> {
                        problems.add("stats." + raw + ".format '" + format + "' is unknown, using number");
                        return StatFormat.NUMBER;
                    }),
                    StatOrder.byId(order).orElseGet(() -> {
                        problems.add("stats." + raw + ".order must be highest or lowest, using highest");
                        return StatOrder.HIGHEST;
                    }),
                    node.node("in-stats").getBoolean(true),
                    node.node("in-profile").getBoolean(false)
            ));

            // A missing or blank placeholder is skipped without a message. An invalid placeholder
            // adds a problem, but the definition above is kept. A valid one is stored stripped of
            // surrounding whitespace.
            String placeholder = node.node("placeholder").getString("");
            if (!placeholder.isBlank()) {
                if (PlaceholderStats.identifier(placeholder).isPresent()) {
                    placeholders.put(StatKeys.key(raw), placeholder.strip());
                } else {
                    problems.add("stats." + raw + ".placeholder '" + placeholder
                            + "' holds no PlaceholderAPI placeholder such as %bedwars_stats_wins%");
                }
            }
        });

        // The separator text is resolved to a Decimal. Unknown text adds a problem and falls back
        // to AUTO, the same value used when the key is missing.
        String separatorText = root.node("placeholder-decimal-separator")
                .getString(StatNumbers.Decimal.AUTO.id());
        StatNumbers.Decimal separator = StatNumbers.Decimal.byId(separatorText).orElseGet(() -> {
            problems.add("placeholder-decimal-separator '" + separatorText
                    + "' must be auto, . or ,, using auto");
            return StatNumbers.Decimal.AUTO;
        });
        // The minutes and delay are passed unclamped. The compact constructor of PlaceholderSync
        // brings them into range.
        PlaceholderSync sync = new PlaceholderSync(
                root.node("placeholder-sync-minutes").getInt(DEFAULT_SYNC_MINUTES),
                root.node("placeholder-join-delay-seconds").getInt(DEFAULT_JOIN_DELAY_SECONDS),
                separator
        );
        // Both values are clamped by the constructor of Command and not here.
        Command command = new Command(
                root.node("command", "page-size").getInt(DEFAULT_PAGE_SIZE),
                root.node("command", "game-list-above").getInt(DEFAULT_GAME_LIST_ABOVE)
        );
        // The default is 3000 ms, clamped to 250..30000. For example, 100 becomes 250 and 60000
        // becomes 30000.
        long timeout = Math.clamp(root.node("sources", "timeout-millis").getLong(3000L), 250L, 30000L);

        ConfigurationNode builtIn = root.node("built-in");
        // Each built-in key goes through key(). A blank value turns the stat off, and an invalid
        // value falls back to the matching BuiltIn.DEFAULT key.
        BuiltIn keys = new BuiltIn(
                key(builtIn.node("votes"), BuiltIn.DEFAULT.votes(), "built-in.votes", problems),
                key(builtIn.node("daily-claims"), BuiltIn.DEFAULT.dailyClaims(),
                        "built-in.daily-claims", problems),
                key(builtIn.node("daily-streak"), BuiltIn.DEFAULT.dailyStreak(),
                        "built-in.daily-streak", problems)
        );

        // Missing keys give these defaults: shared-ranks false, show-unlisted true, profile
        // enabled true, and a profile limit of 6, which is clamped to 1..20, so 50 becomes 20.
        return new StatsSettings(
                statPeriods,
                refresh,
                cache,
                boards.node("shared-ranks").getBoolean(false),
                root.node("show-unlisted").getBoolean(true),
                root.node("profile", "enabled").getBoolean(true),
                Math.clamp(root.node("profile", "limit").getInt(DEFAULT_PROFILE_LIMIT), 1, 20),
                keys,
                games,
                definitions,
                placeholders,
                sync,
                command,
                timeout,
                problems
        );
    }

    /**
     * Reads one game entry, or returns empty when the id is invalid. Missing icon and color stay
     * null, so GameConfig receives them as unset.
     */
    private static Optional<GameConfig> game(String raw, ConfigurationNode node, List<String> problems) {
        if (!StatKeys.validGame(raw)) {
            problems.add("games." + raw + " is no valid game id, use " + StatKeys.GAME.pattern());
            return Optional.empty();
        }
        String path = "games." + raw;
        String icon = node.node("icon").getString();
        String color = node.node("color").getString();
        // A missing order gives null rather than 0, so an unset order can be told apart from an
        // explicit 0.
        Integer order = node.node("order").virtual() ? null : node.node("order").getInt(0);
        List<String> featured = null;
        // Featured is read only when it is present. If the value cannot be read as a list of
        // strings, a problem is added and featured stays null.
        if (!node.node("featured").virtual()) {
            try {
                featured = node.node("featured").getList(String.class, List.of());
            } catch (SerializationException exception) {
                problems.add(path + ".featured must be a list of stat keys");
            }
        }
        NoticeText name = RewardConfig.text(node.node("name"), path + ".name", problems).orElse(null);

        // Returns null only if attempt returns null. The Optional is present whenever attempt
        // returns a config.
        GameConfig config = attempt(path, problems, raw, name, icon, color, order, featured);
        return Optional.ofNullable(config);
    }

    private static GameConfig attempt(String path, List<String> problems, String id, NoticeText name,
            String icon, String color, Integer order, List<String> featured) {
        // If GameConfig rejects a value with IllegalArgumentException, the game is built a second
        // time without icon, color and featured. This keeps the game in /stats with its name and
        // order, and the exception message goes into problems.
        try {
            return new GameConfig(id, name, icon, color, order, featured);
        } catch (IllegalArgumentException exception) {
            problems.add(path + ": " + exception.getMessage() + ", ignoring icon, color and featured");
            return new GameConfig(id, name, null, null, order, null);
        }
    }

    /**
     * Adds only values that are missing and never changes what the user wrote. The result tells
     * load() whether a save is needed. Each setIfAbsent call is on the right of |=, so it always
     * runs, even after an earlier call has already set changed to true.
     */
    static boolean fillDefaults(ConfigurationNode root) throws SerializationException {
        boolean changed = false;
        changed |= setIfAbsent(root.node("periods", "time-zone"), "server");
        changed |= setIfAbsent(root.node("periods", "reset-time"), "00:00");
        changed |= setIfAbsent(root.node("periods", "week-starts"), "monday");
        changed |= setIfAbsent(root.node("periods", "weekly"), true);
        changed |= setIfAbsent(root.node("periods", "monthly"), true);
        changed |= setIfAbsent(root.node("leaderboards", "refresh-seconds"), DEFAULT_REFRESH_SECONDS);
        changed |= setIfAbsent(root.node("leaderboards", "cache-size"), DEFAULT_CACHE_SIZE);
        changed |= setIfAbsent(root.node("leaderboards", "shared-ranks"), false);
        changed |= setIfAbsent(root.node("show-unlisted"), true);
        changed |= setIfAbsent(root.node("sources", "timeout-millis"), 3000L);
        changed |= setIfAbsent(root.node("placeholder-sync-minutes"), DEFAULT_SYNC_MINUTES);
        changed |= setIfAbsent(root.node("placeholder-join-delay-seconds"), DEFAULT_JOIN_DELAY_SECONDS);
        changed |= setIfAbsent(root.node("placeholder-decimal-separator"), StatNumbers.Decimal.AUTO.id());
        changed |= setIfAbsent(root.node("command", "page-size"), DEFAULT_PAGE_SIZE);
        changed |= setIfAbsent(root.node("command", "game-list-above"), DEFAULT_GAME_LIST_ABOVE);
        changed |= setIfAbsent(root.node("profile", "enabled"), true);
        changed |= setIfAbsent(root.node("profile", "limit"), DEFAULT_PROFILE_LIMIT);
        changed |= setIfAbsent(root.node("built-in", "votes"), BuiltIn.DEFAULT.votes());
        changed |= setIfAbsent(root.node("built-in", "daily-claims"), BuiltIn.DEFAULT.dailyClaims());
        changed |= setIfAbsent(root.node("built-in", "daily-streak"), BuiltIn.DEFAULT.dailyStreak());

        ConfigurationNode games = root.node("games");
        // Seeds the example games only when the whole games section is missing. A section the user
        // edited, for example one where the example game was removed, is never filled again.
        // Deleting the section brings all three seeds back on the next load.
        if (games.virtual()) {
            for (GameSeed seed : GAME_SEEDS) {
                ConfigurationNode node = games.node(seed.id());
                node.node("name", "en").set(seed.english());
                node.node("name", "de").set(seed.german());
                node.node("icon").set(seed.icon());
                node.node("color").set(seed.color());
                node.node("order").set(seed.order());
                // Featured is written as a YAML list of keys, for example [votes] for general.
                node.node("featured").setList(String.class, seed.featured());
            }
            changed = true;
        }

        ConfigurationNode stats = root.node("stats");
        // Like games, the stats are seeded only when the section is missing. Each seeded stat is
        // visible in /stats, and the seed decides whether it also appears in the profile.
        if (stats.virtual()) {
            for (Seed seed : SEEDS) {
                // Passes the dotted key as one node key, so the file gets a single key such as
                // daily.streak under stats and not a nested tree. read() then gets the same text
                // back through key.toString().
                ConfigurationNode node = stats.node(seed.key());
                node.node("name", "en").set(seed.english());
                node.node("name", "de").set(seed.german());
                node.node("format").set(seed.format().id());
                node.node("order").set(seed.order().id());
                node.node("in-stats").set(true);
                node.node("in-profile").set(seed.profile());
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the final built-in key from a node. A missing node yields the default key, and a
     * present but blank value yields "", which turns the stat off. An invalid value adds a problem
     * and returns the default, so "Votes!" becomes "votes". A valid value is returned through
     * StatKeys.key.
     */
    private static String key(ConfigurationNode node, String fallback, String path, List<String> problems) {
        String value = node.getString(fallback);
        if (value == null || value.isBlank()) {
            return "";
        }
        if (!StatKeys.valid(value)) {
            problems.add(path + " '" + value + "' is no valid stat key, using " + fallback);
            return fallback;
        }
        return StatKeys.key(value);
    }

    private static boolean setIfAbsent(ConfigurationNode node, Object value)
            throws SerializationException {
        // A virtual node is one that does not exist in the file. Only such nodes are written, so
        // any value that is present, even a wrong one, stays as the user wrote it.
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }

    private static YamlConfigurationLoader loader(Path file) {
        // The same loader both parses and saves, so a rewritten file keeps block style with a
        // two-space indent.
        return YamlConfigurationLoader.builder()
                .path(file)
                .nodeStyle(NodeStyle.BLOCK)
                .indent(2)
                .build();
    }

    /** A game written into a fresh {@code stats.yml}. */
    private record GameSeed(
            String id,
            String english,
            String german,
            String icon,
            String color,
            int order,
            List<String> featured
    ) {
    }

    /** A stat definition written into a fresh {@code stats.yml}. */
    private record Seed(
            String key,
            String english,
            String german,
            StatFormat format,
            StatOrder order,
            boolean profile
    ) {
    }
}
