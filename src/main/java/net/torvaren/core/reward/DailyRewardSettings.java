/*
 * Loads and checks the daily reward settings. load makes sure the folder exists, reads or creates
 * the YAML, adds missing keys through fillDefaults, saves only if something was added, applies the
 * notes and hands the node to read. defaults and an unreadable file use an in-memory node filled
 * by the same fillDefaults. read replaces an unusable zone, time or day key with its default or
 * skips it and collects a message in problems. Numeric ranges are clamped without a message.
 */
package net.torvaren.core.reward;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.reward.Reward;
import net.torvaren.shared.config.YamlComments;
import net.torvaren.shared.reward.DailySchedule;
import net.torvaren.shared.reward.RewardConfig;
import net.torvaren.shared.time.DayClock;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * The {@code daily-rewards.yml} of one Torvaren Core server: the calendar the
 * claim reads the day from, the reminder on join, and the reward per streak
 * day. The rewards accept custom rewards other plugins registered a key for.
 */
public record DailyRewardSettings(
        DayClock clock,
        int graceDays,
        boolean remindOnJoin,
        int reminderDelaySeconds,
        boolean profileEntry,
        DailySchedule schedule,
        List<String> problems) {

    /** The file's name in the plugin folder. */
    public static final String FILE_NAME = "daily-rewards.yml";

    /** The default cycle length in days. */
    static final int DEFAULT_CYCLE = 7;

    /**
     * Default seconds before the join reminder. read clamps the configured value to 0 to 300.
     */
    static final int DEFAULT_REMINDER_DELAY = 5;

    /** The explanation at the top of the file, followed by the text help. */
    private static final List<String> HEADER = Stream.concat(
            Stream.of(
                    "Daily rewards with a login streak. Players claim once per day with /daily or in the lobby profile.",
                    "With MONGO or MYSQL storage the claim and the streak count for the whole network, a second server",
                    "never pays the same day twice. With LOCAL or SQLITE every server counts on its own.",
                    "Every server reads its own copy, keep it the same on every server that hands out rewards.",
                    "",
                    "A reward has currencies (any currency of economy.currencies), xp, levels, commands (run by the",
                    "console, %player%, %uuid%, %streak% and %day% are replaced), message (a text, a message key or one",
                    "text per language) and custom (rewards other plugins register through the API).",
                    ""),
            YamlComments.TEXT_HELP.stream()).toList();

    /** The notes of the generated file, keyed by their YAML path. */
    private static final Map<String, List<String>> COMMENTS = Map.ofEntries(
            Map.entry("time-zone", List.of(
                    "Time zone of the daily reset, for example Europe/Berlin.",
                    "server uses the time zone of the machine.")),
            Map.entry("reset-time",
                    List.of("Time of day a new reward becomes available, for example 00:00 or 06:00.")),
            Map.entry("grace-days", List.of(
                    "Days a player may miss without losing the streak. 0: missing one day starts again at day 1.")),
            Map.entry("reminder", List.of(
                    "Tells players who join the network that today's reward is still waiting,",
                    "not after a switch between servers.")),
            Map.entry("reminder.delay-seconds",
                    List.of("Seconds after the join before the reminder appears.")),
            Map.entry("profile-entry",
                    List.of("Shows the daily reward in the lobby profile menu, claim by click.")),
            Map.entry("cycle", List.of("Length of the reward cycle in days. Day 8 of a streak gives the reward of"
                    + " day 1 again.")),
            Map.entry("days",
                    List.of("Reward per day of the cycle. Days that are missing give the default reward.")),
            Map.entry("default",
                    List.of("Reward for every day of the cycle that has no entry under days.")),
            Map.entry("milestones",
                    List.of("Extra rewards when the streak reaches exactly this many days, on top of the day's reward.")));

    /**
     * problems is copied, so the record holds an unmodifiable list that the list read built can no
     * longer change. A null list or a null element throws here.
     */
    public DailyRewardSettings {
        problems = List.copyOf(problems);
    }

    /**
     * Loads the file, writing the missing defaults and the notes into it.
     *
     * @param file the {@value #FILE_NAME} in the plugin folder
     * @return the settings, never {@code null}
     */
    public static DailyRewardSettings load(Path file) {
        try {
            // The absolute path gives a parent folder even for a bare file name. getParent is only
            // null for a filesystem root.
            Path directory = file.toAbsolutePath().getParent();
            if (directory != null) {
                Files.createDirectories(directory);
            }
            YamlConfigurationLoader loader = loader(file);
            CommentedConfigurationNode root;
            try {
                // A missing file starts as an empty node, so fillDefaults below writes every
                // default into it.
                root = Files.exists(file) ? (CommentedConfigurationNode) loader.load()
                        : (CommentedConfigurationNode) loader.createNode();
            } catch (ConfigurateException error) {
                // An unreadable file is left untouched, everything falls back to
                // the defaults, and the problem is reported with the others.
                return read(filled(), List.of("daily-rewards.yml could not be read, using the defaults: "
                        + error.getMessage()));
            }
            // Saving only when a key was added leaves an already complete file as it is on disk.
            if (fillDefaults(root)) {
                loader.save(root);
            }
            // The header and key notes are applied to the file after any save, on every successful
            // load.
            YamlComments.apply(file, HEADER, COMMENTS);
            // A successful load starts with no problems, so only read's own findings are reported.
            return read(root, List.of());
        } catch (IOException error) {
            // Failures to create the folder, save or apply the notes escape as unchecked
            // exceptions. Only a parse failure falls back to the defaults.
            throw new UncheckedIOException(error);
        }
    }

    /** The settings of the shipped defaults, without touching a file. */
    public static DailyRewardSettings defaults() {
        // Reads the same values fillDefaults writes into a new file, without any disk access.
        return read(filled(), List.of());
    }

    /**
     * Reads the settings from a node. A bad value falls back to its default and
     * is reported with the path of the line to fix.
     */
    static DailyRewardSettings read(ConfigurationNode root, List<String> initial) {
        // Copied so that the fallback message from load, if any, comes first and read's own
        // reports follow.
        List<String> problems = new ArrayList<>(initial);
        String zoneText = root.node("time-zone").getString("server");
        // An unknown zone is reported, and the JVM's default time zone is used instead.
        ZoneId zone = DayClock.zone(zoneText).orElseGet(() -> {
            problems.add("time-zone '" + zoneText + "' is unknown, using the server time zone");
            return ZoneId.systemDefault();
        });
        String timeText = root.node("reset-time").getString("00:00");
        LocalTime reset = DayClock.time(timeText).orElseGet(() -> {
            problems.add("reset-time '" + timeText + "' is no time such as 00:00, using 00:00");
            return LocalTime.MIDNIGHT;
        });
        // Grace days are clamped without a report: 45 becomes 30 and -2 becomes 0.
        int grace = Math.clamp(root.node("grace-days").getInt(0), 0, 30);
        // The cycle is clamped to 1 to 366 days the same way, so 0 becomes a one-day cycle.
        int cycle = Math.clamp(root.node("cycle").getInt(DEFAULT_CYCLE), 1, 366);
        Map<Integer, Reward> days = new LinkedHashMap<>();
        // Each key must be a day number. A day beyond the cycle is still stored but reported, for
        // example days.9 with a cycle of 7. Keys such as 1 and 01 both give day 1, and the one
        // read later replaces the earlier one.
        root.node("days").childrenMap().forEach((key, node) ->
                number(key, "days", problems).ifPresent(day -> {
                    if (day > cycle) {
                        problems.add("days." + day + " is beyond the cycle of " + cycle
                                + " days and is never given");
                    }
                    days.put(day, RewardConfig.read(node, "days." + day, problems));
                }));
        Map<Integer, Reward> milestones = new LinkedHashMap<>();
        // Milestone keys count streak days, so they are not checked against the cycle: 30 stays
        // valid with a cycle of 7.
        root.node("milestones").childrenMap().forEach((key, node) ->
                number(key, "milestones", problems).ifPresent(day ->
                        milestones.put(day, RewardConfig.read(node, "milestones." + day, problems))));
        // Days with no entry are left out of the map, and the default reward is passed alongside
        // for them.
        DailySchedule schedule = new DailySchedule(cycle, days,
                RewardConfig.read(root.node("default"), "default", problems), milestones);
        // The reminder flag and the profile entry default to true when absent. The reminder delay
        // is clamped to 0 to 300 seconds.
        return new DailyRewardSettings(
                new DayClock(zone, reset),
                grace,
                root.node("reminder", "on-join").getBoolean(true),
                Math.clamp(root.node("reminder", "delay-seconds").getInt(DEFAULT_REMINDER_DELAY), 0, 300),
                root.node("profile-entry").getBoolean(true),
                schedule,
                problems);
    }

    /** Writes the shipped defaults below every missing key. */
    static boolean fillDefaults(ConfigurationNode root) throws SerializationException {
        // The non-short-circuit |= makes every setIfAbsent run, even after an earlier one has
        // already reported a change.
        boolean changed = false;
        changed |= setIfAbsent(root.node("time-zone"), "server");
        changed |= setIfAbsent(root.node("reset-time"), "00:00");
        changed |= setIfAbsent(root.node("grace-days"), 0);
        changed |= setIfAbsent(root.node("reminder", "on-join"), true);
        changed |= setIfAbsent(root.node("reminder", "delay-seconds"), DEFAULT_REMINDER_DELAY);
        changed |= setIfAbsent(root.node("profile-entry"), true);
        changed |= setIfAbsent(root.node("cycle"), DEFAULT_CYCLE);
        // The sample days are written only when the whole days section is absent. A file that
        // lists some days keeps its gaps, and those days get the default reward.
        if (root.node("days").virtual()) {
            // Indexed by day minus one: day 3 gets 100 coins and 25 times 3, so 75 experience.
            long[] coins = {50, 75, 100, 125, 150, 200, 300};
            for (int day = 1; day <= DEFAULT_CYCLE; day++) {
                Reward reward = Reward.currency("coins", coins[day - 1])
                        .plus(Reward.experience(25L * day));
                // Only the last day of the default cycle, day 7, also adds 5 gems and a message in
                // English and German.
                if (day == DEFAULT_CYCLE) {
                    reward = reward.plus(Reward.currency("gems", 5L))
                            .plus(Reward.message(texts(
                                    "%success_prefix%A full week in a row, here are <color:#2DD4BF>5 gems</color> on top.</gray>",
                                    "%success_prefix%Eine ganze Woche am Stück, dafür gibt es <color:#2DD4BF>5 Gems</color> dazu.</gray>")));
                }
                RewardConfig.write(root.node("days", Integer.toString(day)), reward);
            }
            changed = true;
        }
        if (root.node("default").virtual()) {
            RewardConfig.write(root.node("default"), Reward.currency("coins", 50L));
            changed = true;
        }
        // The sample milestones at 30 and 100 days are written only when no milestones section
        // exists at all.
        if (root.node("milestones").virtual()) {
            RewardConfig.write(root.node("milestones", "30"),
                    Reward.currency("gems", 25L).plus(Reward.message(texts(
                            "%success_prefix%30 days in a row. Thank you for playing with us.</gray>",
                            "%success_prefix%30 Tage am Stück. Danke, dass du bei uns spielst.</gray>")))
                            // A custom reward under the cosmetic key, handled by
                            // the plugin that registers that key.
                            .plus(new Reward(Map.of(), 0L, 0, List.of(), List.of(), Map.of("cosmetic", "streak-flame"))));
            RewardConfig.write(root.node("milestones", "100"), Reward.currency("gems", 100L));
            changed = true;
        }
        // load saves the file only when this is true.
        return changed;
    }

    /** A key read as a day number of 1 or more. */
    private static Optional<Integer> number(Object key, String path, List<String> problems) {
        // Keys may be non-string objects, so they are turned into text and trimmed first.
        String text = key.toString().strip();
        // At most six digits keep parseInt within int range. Signs, decimals, letters and 0 are
        // reported and skipped, while 007 is read as day 7.
        if (!text.matches("\\d{1,6}") || Integer.parseInt(text) < 1) {
            problems.add(path + "." + key + " is no day number of 1 or more");
            return Optional.empty();
        }
        return Optional.of(Integer.parseInt(text));
    }

    /** Builds per-language reward texts in the order the file lists them. */
    private static NoticeText texts(String english, String german) {
        Map<String, String> templates = new LinkedHashMap<>();
        templates.put("en", english);
        templates.put("de", german);
        return NoticeText.of(templates);
    }

    /** A root node with the shipped defaults, for the in memory fallbacks. */
    private static CommentedConfigurationNode filled() {
        // A fresh root on every call, so no caller sees another caller's changes.
        CommentedConfigurationNode root = CommentedConfigurationNode.root();
        try {
            fillDefaults(root);
        } catch (SerializationException error) {
            // A serialization failure becomes an unchecked IllegalStateException, since defaults
            // and the load fallback declare no checked exception.
            throw new IllegalStateException(error);
        }
        return root;
    }

    /** Writes the value only where the node holds nothing. */
    private static boolean setIfAbsent(ConfigurationNode node, Object value) throws SerializationException {
        // Only a virtual node, one with no value in the file, is filled. An explicit value, even
        // an invalid one, is kept for read to clamp or report.
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }

    private static YamlConfigurationLoader loader(Path file) {
        // Block style with an indent of two spaces is the layout used whenever the file is saved.
        return YamlConfigurationLoader.builder()
                .path(file)
                .nodeStyle(NodeStyle.BLOCK)
                .indent(2)
                .build();
    }
}
