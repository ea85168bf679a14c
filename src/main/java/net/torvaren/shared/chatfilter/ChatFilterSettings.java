/*
 * Turns chat-filter.yml into an immutable tree of records. load makes sure the folder exists, loads
 * the file or starts from an empty node, writes in every missing entry through fillDefaults, saves
 * only when something was added and lays the explanatory comments over the file, then hands the
 * node to read. With readOnly the defaults are filled in memory only and the file is left alone.
 * read never throws for a bad value: each invalid entry adds a message to problems and falls back
 * to its default. Every built-in rule has its own section with a shared policy (enabled, action,
 * channels, report, notify-staff, audit, escalation); plugin rules all share PLUGIN_RULES.
 */
package net.torvaren.shared.chatfilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.torvaren.api.moderation.ChatFilterAction;
import net.torvaren.api.moderation.ChatFilterMatch;
import net.torvaren.shared.config.YamlComments;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Typed view over {@code chat-filter.yml}.
 *
 * @param replacement what a replaced word or link becomes
 * @param flood       too many messages in a short time
 * @param repeat      the same message again
 * @param words       listed words, phrases and patterns
 * @param links       links and IP addresses
 * @param caps        shouting
 * @param problems    everything that could not be read from the file
 */
public record ChatFilterSettings(String replacement, Flood flood, Repeat repeat, Words words, Links links,
                                 Caps caps, List<String> problems) {

    /** Name of the settings file in the plugin folder. */
    public static final String FILE_NAME = "chat-filter.yml";

    /** The built-in rule ids, in the order the engine runs them. */
    public static final List<String> BUILT_IN = List.of("flood", "repeat", "words", "links", "caps");

    /** The policy of every rule a plugin registers: on everywhere, its own action, reported to staff. */
    static final RulePolicy PLUGIN_RULES = new RulePolicy(true, null, Set.of(), true, true, false, Escalation.OFF);

    private static final String DEFAULT_REPLACEMENT = "***";
    private static final List<String> DEFAULT_WORDS = List.of("idiot", "stfu", "kys", "*fuck*", "shit*");
    private static final List<String> DEFAULT_TOP_LEVEL_DOMAINS = List.of(
            "com", "net", "org", "de", "eu", "io", "gg", "tv", "me", "co", "uk", "info", "xyz", "ru", "fr",
            "nl", "at", "ch", "us", "be", "pl", "es", "it", "dev", "app", "shop", "online", "site", "club",
            "live", "link", "ly", "to", "cc", "biz");

    /** A duration such as 5s, 10m, 1h30m or 500ms; one number with its unit per match. */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,9})(ms|s|m|h|d)");
    private static final String[] UNITS = {"d", "h", "m", "s", "ms"};
    private static final long[] UNIT_MILLIS = {86_400_000L, 3_600_000L, 60_000L, 1_000L, 1L};

    static final List<String> HEADER = List.of(
            "Chat filter of this server. Every rule has its own section, checked in this order:",
            "flood, repeat, words, links, caps; rules of other plugins run after them.",
            "Players with torvaren.chatfilter.bypass skip the filter, torvaren.chatfilter.bypass.<rule>",
            "skips one rule, for example torvaren.chatfilter.bypass.caps.",
            "Durations are written as 500ms, 5s, 10m, 1h or 1h30m.",
            "",
            "Every rule has these entries: enabled; action: block drops the message, warn lets it through",
            "and warns the sender, replace rewrites the caught part, log only records the match;",
            "channels it runs in, such as public, private, party or text (empty: every channel);",
            "report sends matches to the network as a chat violation; notify-staff tells staff online;",
            "audit writes matches into the audit log; escalation: after violations matches of the rule",
            "within window, the punishment template is issued and, with report: true, a report is filed",
            "with report-reason.");

    static final Map<String, List<String>> COMMENTS = comments();

    public ChatFilterSettings {
        problems = List.copyOf(problems);
    }

    /**
     * What the filter does with a rule's matches.
     *
     * @param enabled     whether the rule runs at all
     * @param action      what a match does; null keeps the action the rule chose
     * @param channels    the channels it runs in, empty for every channel
     * @param reported    whether matches are sent to the network as a chat violation
     * @param notifyStaff whether staff online are told
     * @param audit       whether matches go into the audit log
     * @param escalation  what follows repeated violations
     */
    public record RulePolicy(boolean enabled, ChatFilterAction action, Set<String> channels, boolean reported,
                             boolean notifyStaff, boolean audit, Escalation escalation) {

        public RulePolicy {
            channels = Set.copyOf(channels);
        }

        /** Whether the rule runs in {@code channel}: enabled, and the channel listed or none listed. */
        public boolean covers(String channel) {
            return enabled && (channels.isEmpty() || channels.contains(channel));
        }

        /** The match under the configured action. */
        public ChatFilterMatch apply(ChatFilterMatch match) {
            return action == null ? match : match.as(action);
        }
    }

    /**
     * What follows when a player breaks a rule {@code violations} times within the window.
     *
     * @param template     punishment template issued, empty for none
     * @param report       whether a report is filed
     * @param reportReason reason id of that report
     */
    public record Escalation(boolean enabled, int violations, long windowMillis, String template, boolean report,
                             String reportReason) {

        /** No escalation, with the defaults a new section gets. */
        public static final Escalation OFF = new Escalation(false, 3, 600_000L, "", false, "");
    }

    /** More than {@code messages} messages within the window are a flood. */
    public record Flood(RulePolicy policy, int messages, long windowMillis) {
    }

    /**
     * A message at least {@code similarity} percent like one of the last {@code history} messages
     * within the window is a repeat; messages shorter than {@code minLength} are never one.
     */
    public record Repeat(RulePolicy policy, long windowMillis, int similarity, int minLength, int history) {
    }

    /** Listed words, regular expressions, and the words that never count. */
    public record Words(RulePolicy policy, List<String> list, List<String> patterns, List<String> allowed) {
        public Words {
            list = List.copyOf(list);
            patterns = List.copyOf(patterns);
            allowed = List.copyOf(allowed);
        }
    }

    /** Links, IP addresses when {@code blockIps}, except the allowed domains. */
    public record Links(RulePolicy policy, boolean blockIps, List<String> allowedDomains,
                        List<String> topLevelDomains) {
        public Links {
            allowedDomains = List.copyOf(allowedDomains);
            topLevelDomains = List.copyOf(topLevelDomains);
        }
    }

    /** A message with at least {@code minLetters} letters of which {@code percent} are capitals. */
    public record Caps(RulePolicy policy, int minLetters, int percent) {
    }

    /** The policy of a rule: a built-in rule's section, {@link #PLUGIN_RULES} for any other id. */
    public RulePolicy policy(String id) {
        return switch (id) {
            case "flood" -> flood.policy();
            case "repeat" -> repeat.policy();
            case "words" -> words.policy();
            case "links" -> links.policy();
            case "caps" -> caps.policy();
            default -> PLUGIN_RULES;
        };
    }

    /** A duration as the file writes it: 5000 gives 5s, 90000 gives 1m30s. */
    public static String text(long millis) {
        if (millis <= 0) {
            return "0s";
        }
        StringBuilder out = new StringBuilder();
        long rest = millis;
        for (int i = 0; i < UNITS.length; i++) {
            if (rest >= UNIT_MILLIS[i]) {
                out.append(rest / UNIT_MILLIS[i]).append(UNITS[i]);
                rest %= UNIT_MILLIS[i];
            }
        }
        return out.toString();
    }

    /**
     * Reads the settings, creating the file with defaults and comments if it does not exist and
     * filling in every entry that is missing, unless {@code readOnly}.
     */
    public static ChatFilterSettings load(Path file, boolean readOnly) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null && !readOnly) {
                Files.createDirectories(parent);
            }
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            CommentedConfigurationNode root;
            try {
                root = Files.exists(file) ? loader.load() : loader.createNode();
            } catch (ConfigurateException e) {
                // A broken file is never overwritten; the defaults apply until it is mended.
                CommentedConfigurationNode defaults = CommentedConfigurationNode.root();
                fillDefaults(defaults);
                return read(defaults, List.of(FILE_NAME + " could not be read, using the defaults: "
                        + e.getMessage()));
            }
            if (fillDefaults(root) && !readOnly) {
                loader.save(root);
            }
            if (!readOnly) {
                YamlComments.apply(file, HEADER, COMMENTS);
            }
            return read(root, List.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ChatFilterSettings read(ConfigurationNode root, List<String> initialProblems) {
        List<String> problems = new ArrayList<>(initialProblems);
        ConfigurationNode flood = root.node("flood");
        ConfigurationNode repeat = root.node("repeat");
        ConfigurationNode words = root.node("words");
        ConfigurationNode links = root.node("links");
        ConfigurationNode caps = root.node("caps");
        return new ChatFilterSettings(
                root.node("replacement").getString(DEFAULT_REPLACEMENT),
                new Flood(policy(flood, "flood", ChatFilterAction.BLOCK, problems),
                        Math.max(1, flood.node("messages").getInt(5)),
                        duration(flood.node("window"), "flood.window", 5_000L, problems)),
                new Repeat(policy(repeat, "repeat", ChatFilterAction.BLOCK, problems),
                        duration(repeat.node("window"), "repeat.window", 60_000L, problems),
                        Math.clamp(repeat.node("similarity").getInt(85), 1, 100),
                        Math.max(0, repeat.node("min-length").getInt(4)),
                        Math.max(1, repeat.node("history").getInt(3))),
                new Words(policy(words, "words", ChatFilterAction.REPLACE, problems),
                        strings(words.node("list")), strings(words.node("patterns")), strings(words.node("allowed"))),
                new Links(policy(links, "links", ChatFilterAction.BLOCK, problems),
                        links.node("block-ips").getBoolean(true),
                        strings(links.node("allowed-domains")), strings(links.node("top-level-domains"))),
                new Caps(policy(caps, "caps", ChatFilterAction.REPLACE, problems),
                        Math.max(0, caps.node("min-letters").getInt(6)),
                        Math.clamp(caps.node("percent").getInt(70), 1, 100)),
                problems);
    }

    private static RulePolicy policy(ConfigurationNode node, String id, ChatFilterAction fallback,
                                     List<String> problems) {
        ChatFilterAction action = ChatFilterAction.byId(node.node("action").getString()).orElseGet(() -> {
            problems.add(id + ".action must be block, warn, replace or log, using " + fallback.id());
            return fallback;
        });
        ConfigurationNode steps = node.node("escalation");
        Escalation escalation = new Escalation(steps.node("enabled").getBoolean(false),
                Math.max(1, steps.node("violations").getInt(Escalation.OFF.violations())),
                duration(steps.node("window"), id + ".escalation.window", Escalation.OFF.windowMillis(), problems),
                steps.node("template").getString("").trim(), steps.node("report").getBoolean(false),
                steps.node("report-reason").getString("").trim());
        Set<String> channels = strings(node.node("channels")).stream()
                .map(channel -> channel.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        return new RulePolicy(node.node("enabled").getBoolean(true), action, channels,
                node.node("report").getBoolean(true), node.node("notify-staff").getBoolean(false),
                node.node("audit").getBoolean(false), escalation);
    }

    /** A positive duration such as 5s or 1m30s; anything else is reported and gives the fallback. */
    private static long duration(ConfigurationNode node, String key, long fallback, List<String> problems) {
        String value = node.getString("").trim().toLowerCase(Locale.ROOT).replace(" ", "");
        Matcher matcher = DURATION.matcher(value);
        long total = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            total += Long.parseLong(matcher.group(1)) * UNIT_MILLIS[List.of(UNITS).indexOf(matcher.group(2))];
            end = matcher.end();
        }
        if (end == 0 || end != value.length() || total <= 0) {
            problems.add(key + " '" + value + "' is no duration such as 5s or 10m, using " + text(fallback));
            return fallback;
        }
        return total;
    }

    /** A list's trimmed, non-blank entries; a single value counts as a list of one. */
    private static List<String> strings(ConfigurationNode node) {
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
        return values;
    }

    /** Fills in every missing entry with its default; existing values stay. Returns whether anything was added. */
    static boolean fillDefaults(ConfigurationNode root) throws SerializationException {
        boolean changed = setIfAbsent(root.node("replacement"), DEFAULT_REPLACEMENT);

        ConfigurationNode flood = root.node("flood");
        changed |= fillPolicy(flood, ChatFilterAction.BLOCK, false);
        changed |= setIfAbsent(flood.node("messages"), 5);
        changed |= setIfAbsent(flood.node("window"), text(5_000L));
        changed |= fillEscalation(flood);

        ConfigurationNode repeat = root.node("repeat");
        changed |= fillPolicy(repeat, ChatFilterAction.BLOCK, false);
        changed |= setIfAbsent(repeat.node("window"), text(60_000L));
        changed |= setIfAbsent(repeat.node("similarity"), 85);
        changed |= setIfAbsent(repeat.node("min-length"), 4);
        changed |= setIfAbsent(repeat.node("history"), 3);
        changed |= fillEscalation(repeat);

        ConfigurationNode words = root.node("words");
        changed |= fillPolicy(words, ChatFilterAction.REPLACE, true);
        changed |= setListIfAbsent(words.node("list"), DEFAULT_WORDS);
        changed |= setListIfAbsent(words.node("patterns"), List.of());
        changed |= setListIfAbsent(words.node("allowed"), List.of());
        changed |= fillEscalation(words);

        ConfigurationNode links = root.node("links");
        changed |= fillPolicy(links, ChatFilterAction.BLOCK, true);
        changed |= setIfAbsent(links.node("block-ips"), true);
        changed |= setListIfAbsent(links.node("allowed-domains"), List.of());
        changed |= setListIfAbsent(links.node("top-level-domains"), DEFAULT_TOP_LEVEL_DOMAINS);
        changed |= fillEscalation(links);

        ConfigurationNode caps = root.node("caps");
        changed |= fillPolicy(caps, ChatFilterAction.REPLACE, false);
        changed |= setIfAbsent(caps.node("min-letters"), 6);
        changed |= setIfAbsent(caps.node("percent"), 70);
        changed |= fillEscalation(caps);
        return changed;
    }

    private static boolean fillPolicy(ConfigurationNode node, ChatFilterAction action, boolean notifyStaff)
            throws SerializationException {
        boolean changed = setIfAbsent(node.node("enabled"), true);
        changed |= setIfAbsent(node.node("action"), action.id());
        changed |= setListIfAbsent(node.node("channels"), List.of());
        changed |= setIfAbsent(node.node("report"), true);
        changed |= setIfAbsent(node.node("notify-staff"), notifyStaff);
        changed |= setIfAbsent(node.node("audit"), false);
        return changed;
    }

    private static boolean fillEscalation(ConfigurationNode node) throws SerializationException {
        ConfigurationNode steps = node.node("escalation");
        boolean changed = setIfAbsent(steps.node("enabled"), Escalation.OFF.enabled());
        changed |= setIfAbsent(steps.node("violations"), Escalation.OFF.violations());
        changed |= setIfAbsent(steps.node("window"), text(Escalation.OFF.windowMillis()));
        changed |= setIfAbsent(steps.node("template"), Escalation.OFF.template());
        changed |= setIfAbsent(steps.node("report"), Escalation.OFF.report());
        changed |= setIfAbsent(steps.node("report-reason"), Escalation.OFF.reportReason());
        return changed;
    }

    private static boolean setIfAbsent(ConfigurationNode node, Object value) throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }

    private static boolean setListIfAbsent(ConfigurationNode node, List<String> value) throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.setList(String.class, value);
        return true;
    }

    private static Map<String, List<String>> comments() {
        Map<String, List<String>> comments = new LinkedHashMap<>();
        comments.put("replacement", List.of("What a replaced word or link becomes."));
        comments.put("flood", List.of("A player sending more than messages messages within window is flooding."));
        comments.put("repeat", List.of(
                "A message at least similarity percent like one of the last history messages sent within",
                "window is a repeat. Messages with fewer than min-length letters and digits never are."));
        comments.put("words", List.of(
                "Listed words are found however they are written: in capitals, with repeated letters,",
                "spelled with digits or symbols (1d10t) or spread out (i d i o t). A word matches a whole word;",
                "word* also words starting with it, *word words ending with it, *word* words containing it.",
                "Entries of several words match that phrase."));
        comments.put("words.patterns", List.of("Regular expressions matched against the message, case ignored."));
        comments.put("words.allowed", List.of("Words that never count, even when a listed word matches them."));
        comments.put("links", List.of(
                "Links such as example.com, https://example.com/page and example dot com."));
        comments.put("links.block-ips", List.of("Also catches IP addresses such as 1.2.3.4."));
        comments.put("links.allowed-domains", List.of(
                "Domains that may be posted, with their subdomains, for example your-server.net."));
        comments.put("links.top-level-domains", List.of(
                "Without http:// or https:// a domain only counts as a link when it ends in one of these."));
        comments.put("caps", List.of(
                "A message with at least min-letters letters of which percent or more are capitals is shouting;",
                "replace turns it into lower case."));
        return Map.copyOf(comments);
    }
}
