/*
 * Turns nick.yml into an immutable tree of records for one server. load makes sure the folder
 * exists and loads the file, or starts from an empty node when there is none. It then writes in
 * every missing entry through fillDefaults, saves only when something was added, lays the
 * explanatory comments over the file and hands the node to read. read never throws for a bad
 * value: each invalid entry adds a message to problems and falls back to its default. defaults()
 * runs the same read over an in-memory node filled by fillDefaults, so the file path and the
 * fallback path share one parser.
 */
package net.torvaren.core.nick;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.torvaren.api.server.GameState;
import net.torvaren.shared.config.YamlComments;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Typed view over {@code nick.yml}.
 *
 * <p>Every server reads its own copy of the file, so lobbies and game servers can behave
 * differently. Missing entries are filled in with their defaults and the file gets its
 * explanatory comments whenever it is loaded.
 *
 * <p>{@link #problems()} lists every entry that could not be read.
 *
 * @param policy where and when nicks are shown
 * @param roundStates game states for which a round runs on this server
 * @param actionBarSeconds for how long new nick states show in the action bar,
 *        {@code 0} turns that off and {@code -1} keeps it on permanently
 * @param names preferred names, the generator, the blocked words and the claim expiry
 * @param skins skin settings
 * @param fakeRank the rank nicked players are shown with
 * @param worlds per world visibility for servers with several worlds
 * @param problems everything that could not be read from the file
 */
public record NickSettings(
        NickPolicy policy,
        Set<GameState> roundStates,
        int actionBarSeconds,
        Names names,
        Skins skins,
        FakeRank fakeRank,
        NickWorlds worlds,
        List<String> problems) {

    /** Name of the settings file in the plugin folder. */
    public static final String FILE_NAME = "nick.yml";

    /** Default duration of the nick hint in the action bar, in seconds. */
    public static final int DEFAULT_ACTION_BAR_SECONDS = 3;

    /**
     * Copies both collections into unmodifiable ones, so a caller can neither change the record
     * afterwards nor pass in a null collection or element; Set.copyOf and List.copyOf throw
     * NullPointerException for those. Set.copyOf does not keep the enum order of the EnumSet built
     * in read.
     */
    public NickSettings {
        roundStates = Set.copyOf(roundStates);
        problems = List.copyOf(problems);
    }

    /** @return whether the nick is shown in the action bar when it becomes visible */
    public boolean actionBar() {
        // Every nonzero value counts as on, so -1 (permanent) and any other negative number also
        // enable the hint; only exactly 0 turns it off.
        return actionBarSeconds != 0;
    }

    /**
     * Used when skins.pool is absent, and written into new files by fillDefaults.
     */
    static final List<String> DEFAULT_SKIN_POOL = List.of(
            "Notch", "jeb_", "Dinnerbone", "Grumm", "Searge", "slicedlime", "kingbdogz", "C418");

    /**
     * Fallback for names.blocked when the key is absent, and the list written into new files.
     */
    static final List<String> DEFAULT_BLOCKED = List.of(
            "admin", "owner", "staff", "moderator", "support");

    /**
     * These defaults serve twice: as fallbacks in read and as the values fillDefaults writes into
     * the file. Changing one place keeps both the written file and the parsed result in step.
     */
    private static final NickPolicy.Where DEFAULT_WHERE = NickPolicy.Where.EVERYWHERE;
    private static final NickPolicy.When DEFAULT_WHEN = NickPolicy.When.ALWAYS;
    private static final List<String> DEFAULT_LOBBY_GROUPS = List.of("lobby");
    private static final List<String> DEFAULT_ROUND_GROUPS = List.of("game");
    private static final List<String> DEFAULT_ROUND_STATES = List.of("running");
    private static final int DEFAULT_CLAIM_EXPIRY_DAYS = 30;
    private static final int DEFAULT_REFRESH_HOURS = 72;
    private static final String DEFAULT_FAKE_GROUP = "default";
    private static final int DEFAULT_LUCKPERMS_PRIORITY = 1_000_000;

    /**
     * Three fixed lines and a blank separator, followed by the shared text help lines of
     * YamlComments; passed to YamlComments.apply on every load.
     */
    static final List<String> HEADER = Stream.concat(Stream.of(
            "Nick settings of this server. Every server reads its own copy, so lobbies and game servers",
            "can behave differently. Commands: /nick, /nick <name>, /nick auto, /unnick and /realname <nick>.",
            ""),
            YamlComments.TEXT_HELP.stream())
            .toList();

    /**
     * Built once at class initialisation; keys are top-level names or dotted paths of nested
     * entries.
     */
    static final Map<String, List<String>> COMMENTS = comments();

    /** Skin configuration of {@code nick.yml}. */
    public record Skins(SkinMode mode, List<String> pool, int refreshHours) {

        /**
         * Copies the pool so later changes to the caller's list do not reach the record.
         */
        public Skins {
            pool = List.copyOf(pool);
        }

        /** @return the refresh interval in milliseconds */
        public long refreshMillis() {
            // The 60L literals force long arithmetic. Example: 72 hours gives 72 * 3,600,000 =
            // 259,200,000 ms.
            return refreshHours * 60L * 60L * 1000L;
        }
    }

    /** Skin source of {@code nick.yml}. */
    public enum SkinMode {
        /**
         * The string passed in is the exact key matched by parse and written by fillDefaults.
         */
        POOL("pool"),
        OWN("own"),
        DEFAULT("default");

        private final String key;

        SkinMode(String key) {
            this.key = key;
        }

        /** @return the key as it appears in {@code nick.yml} */
        public String key() {
            return key;
        }

        /**
         * Delegates to NickPolicy.parseKey with each constant's key and turns an empty result into
         * null. read treats null as an invalid entry and reports it.
         */
        static SkinMode parse(String value) {
            return NickPolicy.parseKey(values(), value, SkinMode::key).orElse(null);
        }
    }

    /**
     * The rank nicked players are shown with. Their actual permissions are never touched,
     * everything below is purely cosmetic.
     *
     * @param group the LuckPerms group to copy prefix and weight from
     * @param prefix overrides the prefix of that group, empty keeps it
     * @param nameColor overrides the name colour, empty keeps the colour of the group
     *        and falls back to gray
     * @param weight tab list sort weight, {@code -1} derives it from the groups above
     * @param perks cosmetic TORVAREN perks the player keeps, on top of those the group
     *        above grants
     * @param luckPermsDisguise add a temporary fake-rank prefix into LuckPerms so every
     *        consumer shows it, not only TORVAREN
     * @param luckPermsPriority priority of that prefix, higher than the real one
     */
    public record FakeRank(String group, String prefix, String nameColor, int weight,
                           List<String> perks, boolean luckPermsDisguise, int luckPermsPriority) {

        /**
         * Copies the perks into an unmodifiable list, which also rejects null entries.
         */
        public FakeRank {
            perks = List.copyOf(perks);
        }
    }

    /**
     * Name related settings of {@code nick.yml}.
     *
     * @param generator whether a random name may be generated when nothing else is free
     * @param list names configured by the administrators, tried in random order
     * @param blocked words no nick may contain, checked case insensitively
     * @param claimExpiryDays claims of players offline for this long are free again
     */
    public record Names(boolean generator, List<String> list, List<String> blocked, int claimExpiryDays) {

        /**
         * Both lists are copied, so the record stays unmodifiable.
         */
        public Names {
            list = List.copyOf(list);
            blocked = List.copyOf(blocked);
        }

        /** @return the claim expiry in milliseconds */
        public long claimExpiryMillis() {
            // The long arithmetic matters here. Example: the default 30 days gives 30 * 86,400,000
            // = 2,592,000,000 ms, which is above the int maximum of 2,147,483,647.
            return claimExpiryDays * 24L * 60L * 60L * 1000L;
        }
    }

    /**
     * Defaults with every entry filled in.
     *
     * @return settings without any problems
     */
    public static NickSettings defaults() {
        // Builds a fresh node filled with every default and reads it with no initial problems, so
        // the defaults go through the same parsing as a loaded file.
        return read(filled(), List.of());
    }

    /**
     * Reads the settings, creating the file with defaults and comments if it does not
     * exist and filling in every entry that is missing.
     *
     * @param file the settings file
     * @return the parsed settings
     */
    public static NickSettings load(Path file) {
        try {
            // Making the path absolute first means a bare file name still yields a parent
            // directory to create.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Block style with an indent of 2 decides how any saved file is laid out.
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file)
                    .nodeStyle(NodeStyle.BLOCK)
                    .indent(2)
                    .build();

            CommentedConfigurationNode root;
            try {
                // A missing file starts as an empty node, so fillDefaults writes every entry and
                // the file is created by the save below.
                root = Files.exists(file) ? loader.load() : loader.createNode();
            } catch (ConfigurateException e) {
                // A file that cannot be parsed is left untouched and gets no comments. The
                // defaults are returned with one problem carrying the parser's message, so a
                // broken file is never overwritten.
                return read(filled(), List.of(FILE_NAME + " could not be read, using the defaults: "
                        + e.getMessage()));
            }

            // Saves only when fillDefaults added something, so a complete existing file is not
            // rewritten.
            if (fillDefaults(root)) {
                loader.save(root);
            }

            // Runs after the save so the comments are applied to the final file on disk, and it
            // runs on every load.
            YamlComments.apply(file, HEADER, COMMENTS);
            // Parses the node already in memory instead of loading the file a second time.
            return read(root, List.of());
        } catch (IOException e) {
            // I/O failures (creating the folder, saving, applying comments) are rethrown
            // unchecked. Only parse errors fall back to the defaults.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * initialProblems carries the load failure message, if any. Every later check appends to the
     * same mutable list, which the constructor then copies.
     */
    static NickSettings read(ConfigurationNode root, List<String> initialProblems) {
        List<String> problems = new ArrayList<>(initialProblems);

        // An absent entry reads as the default key, so the problem is only added for a value that
        // is present but unknown.
        NickPolicy.Where where = NickPolicy.Where.parse(root.node("where").getString(DEFAULT_WHERE.key()))
                .orElseGet(() -> {
                    problems.add("where must be everywhere, non-lobby or round-servers, using "
                            + DEFAULT_WHERE.key());
                    return DEFAULT_WHERE;
                });
        NickPolicy.When when = NickPolicy.When.parse(root.node("when").getString(DEFAULT_WHEN.key()))
                .orElseGet(() -> {
                    problems.add("when must be always or in-round, using " + DEFAULT_WHEN.key());
                    return DEFAULT_WHEN;
                });
        // auto-nick defaults to true. The group lists become sets, so duplicates collapse and
        // their order is not kept.
        NickPolicy policy = new NickPolicy(where, when,
                root.node("auto-nick").getBoolean(true),
                Set.copyOf(strings(root.node("lobby-groups"), DEFAULT_LOBBY_GROUPS)),
                Set.copyOf(strings(root.node("round-groups"), DEFAULT_ROUND_GROUPS)));

        // Each value is trimmed and upper-cased before valueOf. For example " running " becomes
        // RUNNING. A value that names no GameState constant is reported on its own while the
        // others are kept. An explicit empty list gives an empty set, so no state counts as a
        // round.
        Set<GameState> roundStates = EnumSet.noneOf(GameState.class);
        for (String value : strings(root.node("round-states"), DEFAULT_ROUND_STATES)) {
            try {
                roundStates.add(GameState.valueOf(value.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                problems.add("round-states contains the unknown state '" + value + "'");
            }
        }

        ConfigurationNode namesNode = root.node("names");
        // names.list has no default entries; validNames drops and reports invalid names and
        // removes duplicates.
        List<String> preferred = validNames(strings(namesNode.node("list"), List.of()), "names.list", problems);
        // The blocked words are trimmed but not validated. The claim expiry is clamped to at least
        // 1, so 0 or a negative number becomes 1 day.
        Names names = new Names(
                namesNode.node("generator").getBoolean(true),
                preferred,
                strings(namesNode.node("blocked"), DEFAULT_BLOCKED),
                Math.max(1, namesNode.node("claim-expiry-days").getInt(DEFAULT_CLAIM_EXPIRY_DAYS)));

        ConfigurationNode skinsNode = root.node("skins");
        // A missing mode reads as pool; only an unknown present value yields null.
        SkinMode mode = SkinMode.parse(skinsNode.node("mode").getString(SkinMode.POOL.key()));
        if (mode == null) {
            problems.add("skins.mode must be pool, own or default, using " + SkinMode.POOL.key());
            mode = SkinMode.POOL;
        }
        // The default pool applies only when the key is absent, so an explicit empty list stays
        // empty. The refresh interval is clamped to at least 1 hour.
        Skins skins = new Skins(mode,
                validNames(strings(skinsNode.node("pool"), DEFAULT_SKIN_POOL), "skins.pool", problems),
                Math.max(1, skinsNode.node("refresh-hours").getInt(DEFAULT_REFRESH_HOURS)));

        // The group and name-color are trimmed, but the prefix is not, so leading or trailing
        // spaces in a prefix are kept.
        ConfigurationNode rank = root.node("fake-rank");
        FakeRank fakeRank = new FakeRank(
                rank.node("group").getString(DEFAULT_FAKE_GROUP).trim(),
                rank.node("prefix").getString(""),
                rank.node("name-color").getString("").trim(),
                rank.node("weight").getInt(-1),
                strings(rank.node("perks"), List.of()),
                rank.node("luckperms-disguise").getBoolean(true),
                rank.node("luckperms-priority").getInt(DEFAULT_LUCKPERMS_PRIORITY));
        // An unknown colour is only reported. The raw string stays in the record, so consumers
        // still receive it.
        if (!fakeRank.nameColor().isEmpty() && FakeRankResolver.color(fakeRank.nameColor()).isEmpty()) {
            problems.add("fake-rank.name-color '" + fakeRank.nameColor()
                    + "' is not a colour name such as gray");
        }

        // An action-bar entry set to false turns the action bar off.
        int actionBarSeconds = root.node("action-bar").virtual() || root.node("action-bar").getBoolean(true)
                ? root.node("action-bar-seconds").getInt(DEFAULT_ACTION_BAR_SECONDS)
                : 0;

        // Worlds are off by default with whitelist mode. The world list becomes a set, so
        // duplicates collapse.
        ConfigurationNode worldsNode = root.node("worlds");
        NickWorlds worlds = new NickWorlds(
                worldsNode.node("enabled").getBoolean(false),
                NickWorlds.Mode.parse(worldsNode.node("mode").getString("whitelist")),
                Set.copyOf(strings(worldsNode.node("list"), List.of())),
                worldsNode.node("link-dimensions").getBoolean(true));

        // All parts are assembled only after every check ran, so problems holds every message from
        // this pass.
        return new NickSettings(policy, roundStates, actionBarSeconds, names, skins, fakeRank,
                worlds, problems);
    }

    /**
     * Fills in every missing entry with its default, existing values stay untouched.
     *
     * @param root the configuration node
     * @return whether anything was added
     * @throws SerializationException if a default value cannot be written
     */
    static boolean fillDefaults(ConfigurationNode root) throws SerializationException {
        // Uses |= rather than ||, so every setter runs even after an earlier one already reported
        // a change; a short-circuit would leave later entries unwritten.
        boolean changed = false;
        changed |= setIfAbsent(root.node("where"), DEFAULT_WHERE.key());
        changed |= setIfAbsent(root.node("when"), DEFAULT_WHEN.key());
        changed |= setIfAbsent(root.node("auto-nick"), true);
        changed |= setListIfAbsent(root.node("lobby-groups"), DEFAULT_LOBBY_GROUPS);
        changed |= setListIfAbsent(root.node("round-groups"), DEFAULT_ROUND_GROUPS);
        changed |= setListIfAbsent(root.node("round-states"), DEFAULT_ROUND_STATES);
        changed |= setIfAbsent(root.node("action-bar-seconds"), DEFAULT_ACTION_BAR_SECONDS);
        // Two-part paths create the parent section when it is absent, so a file without a worlds
        // section gets one with all four entries.
        changed |= setIfAbsent(root.node("worlds", "enabled"), false);
        changed |= setIfAbsent(root.node("worlds", "mode"), NickWorlds.Mode.WHITELIST.key());
        changed |= setListIfAbsent(root.node("worlds", "list"), List.of("world"));
        changed |= setIfAbsent(root.node("worlds", "link-dimensions"), true);
        changed |= setIfAbsent(root.node("names", "generator"), true);
        changed |= setListIfAbsent(root.node("names", "list"), List.of());
        changed |= setListIfAbsent(root.node("names", "blocked"), DEFAULT_BLOCKED);
        changed |= setIfAbsent(root.node("names", "claim-expiry-days"), DEFAULT_CLAIM_EXPIRY_DAYS);
        changed |= setIfAbsent(root.node("skins", "mode"), SkinMode.POOL.key());
        changed |= setListIfAbsent(root.node("skins", "pool"), DEFAULT_SKIN_POOL);
        changed |= setIfAbsent(root.node("skins", "refresh-hours"), DEFAULT_REFRESH_HOURS);
        changed |= setIfAbsent(root.node("fake-rank", "group"), DEFAULT_FAKE_GROUP);
        changed |= setIfAbsent(root.node("fake-rank", "prefix"), "");
        changed |= setIfAbsent(root.node("fake-rank", "name-color"), "");
        changed |= setIfAbsent(root.node("fake-rank", "weight"), -1);
        changed |= setListIfAbsent(root.node("fake-rank", "perks"), List.of());
        changed |= setIfAbsent(root.node("fake-rank", "luckperms-disguise"), true);
        changed |= setIfAbsent(root.node("fake-rank", "luckperms-priority"), DEFAULT_LUCKPERMS_PRIORITY);
        return changed;
    }

    /**
     * Starts from an empty commented root and fills every default. A SerializationException here
     * cannot come from the file, so it is rethrown as IllegalStateException rather than reported.
     */
    private static ConfigurationNode filled() {
        CommentedConfigurationNode root = CommentedConfigurationNode.root();
        try {
            fillDefaults(root);
        } catch (SerializationException e) {
            throw new IllegalStateException(e);
        }
        return root;
    }

    /**
     * A virtual node is one absent from the loaded tree. Only such nodes are written, which keeps
     * every value an administrator set. Returning true tells fillDefaults that a save is needed.
     */
    private static boolean setIfAbsent(ConfigurationNode node, Object value) throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }

    /**
     * Same rule as setIfAbsent, but writes a typed string list so it appears as a YAML sequence.
     */
    private static boolean setListIfAbsent(ConfigurationNode node, List<String> value)
            throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.setList(String.class, value);
        return true;
    }

    /**
     * Three cases. An absent node returns the fallback. A scalar becomes a one-element list, so
     * "lobby-groups: lobby" reads as ["lobby"], and a blank scalar becomes empty. A list keeps its
     * trimmed, non-blank entries. The distinction between absent and explicitly empty is what lets
     * an empty list override a default.
     */
    private static List<String> strings(ConfigurationNode node, List<String> fallback) {
        if (node.virtual()) {
            return fallback;
        }
        if (!node.isList()) {
            String single = node.getString();
            return single == null || single.isBlank() ? List.of() : List.of(single.trim());
        }
        List<String> values = new ArrayList<>();
        for (ConfigurationNode child : node.childrenList()) {
            String value = child.getString();
            if (value != null && !value.isBlank()) {
                values.add(value.trim());
            }
        }
        return List.copyOf(values);
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops exact duplicates, which are compared case
     * sensitively. For example ["Fox", "Fox", "fox"] becomes ["Fox", "fox"]. Each name failing
     * NickNames.validFormat is reported separately and left out.
     */
    private static List<String> validNames(List<String> names, String key, List<String> problems) {
        Set<String> valid = new LinkedHashSet<>();
        for (String name : names) {
            if (NickNames.validFormat(name)) {
                valid.add(name);
            } else {
                problems.add(key + " contains '" + name + "', which is not a valid Minecraft name");
            }
        }
        return List.copyOf(valid);
    }

    /**
     * Nested entries use dotted paths such as skins.pool, and top-level names stand alone.
     * Map.copyOf does not keep the insertion order of the LinkedHashMap.
     */
    private static Map<String, List<String>> comments() {
        Map<String, List<String>> comments = new LinkedHashMap<>();
        comments.put("where", List.of(
                "Where nicks are shown: everywhere, non-lobby (every server outside lobby-groups) or",
                "round-servers (servers in round-groups and servers that report a game state)."));
        comments.put("when", List.of(
                "When a nick is shown: always, or in-round (only while the player is in a round, the real",
                "name comes back when the round is over)."));
        comments.put("auto-nick", List.of(
                "Players with torvaren.nick.auto who turned on /nick auto get a random nick when they join",
                "a server (when: always) or start a round (when: in-round) where nicks are shown."));
        comments.put("lobby-groups", List.of("Server groups from servers.yml that count as lobbies."));
        comments.put("round-groups", List.of(
                "Server groups from servers.yml that count as round based game servers."));
        comments.put("round-states", List.of(
                "Game states that mean a round runs on this server: waiting, starting, running or ending.",
                "Add starting to nick players during the countdown, before most game plugins build their teams.",
                "Multi arena plugins mark single players through NickService#markInRound instead."));
        comments.put("action-bar-seconds", List.of(
                "Shows the nick in the action bar for this many seconds once it becomes visible on this server,",
                "not during a round and not while vanished. 0 turns it off, -1 keeps it on all the time."));
        comments.put("worlds", List.of(
                "For servers with several worlds instead of several servers: decide per world whether nicks",
                "are shown. Players are nicked or revealed within half a second after changing worlds."));
        comments.put("worlds.mode", List.of(
                "whitelist shows nicks only in the listed worlds, blacklist everywhere except the listed worlds."));
        comments.put("worlds.link-dimensions", List.of(
                "true treats world, world_nether and world_the_end as one world, so listing one of them",
                "covers all three. Set false to decide for every dimension on its own."));
        comments.put("names.list", List.of("Preferred nicks, tried in random order before the generator."));
        comments.put("names.generator", List.of(
                "Builds names such as SilentFox42 when no listed name is free."));
        comments.put("names.blocked", List.of(
                "A nick must not contain any of these words, case is ignored."));
        comments.put("names.claim-expiry-days", List.of(
                "The nick of a player who has not been on any server for this many days is free again."));
        comments.put("skins.mode", List.of(
                "pool: a random skin from the pool, own: the player keeps his skin, default: Steve or Alex."));
        comments.put("skins.pool", List.of(
                "Mojang user names whose current skin is used. Every skin is fetched once and shared",
                "with the other servers through the database. Pick accounts with plain skins.",
                "A pool skin that is not fetched yet shows as the default skin, never as the real one."));
        comments.put("skins.refresh-hours", List.of("Pool skins older than this are fetched again."));
        comments.put("fake-rank", List.of(
                "The rank nicked players appear to have in chat, tab list, name tag and sidebar.",
                "Their real permissions stay untouched."));
        comments.put("fake-rank.group", List.of(
                "LuckPerms group whose prefix, weight and name-color meta the fake rank copies."));
        comments.put("fake-rank.prefix", List.of(
                "Overrides the prefix. Empty: the prefix of the group, without LuckPerms rank.default-prefix.",
                "If a LuckPerms group shows the same text, nicked players sort and colour like that group."));
        comments.put("fake-rank.name-color", List.of(
                "Overrides the name colour, for example gray. Empty: the name-color meta of the group, else gray."));
        comments.put("fake-rank.weight", List.of(
                "Tab list sort weight. -1: the weight of the group above, or of the group whose prefix matches",
                "fake-rank.prefix, so nicked players stand between the real members of the rank they show."));
        comments.put("fake-rank.perks", List.of(
                "Cosmetic TORVAREN perks nicked players keep, for example torvaren.chat.format.",
                "With LuckPerms the perks of the group above count as well."));
        comments.put("fake-rank.luckperms-disguise", List.of(
                "Adds a temporary LuckPerms prefix and name-color meta that is never saved, so TAB and chat",
                "plugins that read LuckPerms show the fake rank as well.",
                "TAB sorts by the real LuckPerms group. Set its sorting-types to",
                "PLACEHOLDER_HIGH_TO_LOW:%torvaren_rank_weight% so nicked players sort by the fake rank."));
        comments.put("fake-rank.luckperms-priority", List.of(
                "Priority of that prefix. It has to be higher than the priority of every real prefix."));
        return Map.copyOf(comments);
    }
}
