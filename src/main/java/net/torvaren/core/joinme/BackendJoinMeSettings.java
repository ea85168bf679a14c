/*
 * Loads the game server's JoinMe settings file into an immutable record and adds any keys that are
 * missing from it. load creates the parent folder, reads the YAML tree or starts an empty one, and
 * lets fillDefaults add absent keys without touching keys already set. It saves only when
 * something was added, then applies the header and key comments and hands the tree to read. read
 * is the one place that turns a tree into values: bad input falls back to a default and adds a
 * problem text, so callers get settings plus warnings instead of an exception. defaults and the
 * unreadable-file path both read a tree built only by fillDefaults, so the default values live in
 * one method.
 */
package net.torvaren.core.joinme;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.torvaren.shared.config.YamlComments;
import net.torvaren.shared.joinme.ArrivalPlan;
import net.torvaren.shared.skin.SkinFaceService;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * <code>joinme.yml</code> on a game server: how a player who clicked a JoinMe
 * arrives here when no game plugin handler takes him.
 * <p>
 * A game plugin with its own handler decides itself; the fallback below only
 * applies without one.
 *
 * @param sameWorld           the player is also put into the world of the
 *                            creator
 * @param position            where the player ends, the spawn of the target
 *                            world or next to the creator
 * @param delayTicks          ticks to wait after the join before the player is
 *                            moved
 * @param sendBackWhenRefused a refusing handler sends the player back to the
 *                            server he came from
 * @param arrivalMessage      whether the player gets a message that names
 *                            <b>who</b> he joined
 * @param subCommands         which parts of <code>/joinme</code> this game
 *                            server offers
 * @param navigatorEntry      a JoinMe entry in the lobby navigator
 * @param faceCache           settings of the skin faces for
 *                            {@code torvaren.skinFaces()}
 * @param problems            what was wrong in the file
 */
public record BackendJoinMeSettings(boolean sameWorld,
                                    ArrivalPlan.Position position,
                                    int delayTicks,
                                    boolean sendBackWhenRefused,
                                    boolean arrivalMessage,
                                    JoinMeSubCommands subCommands,
                                    boolean navigatorEntry,
                                    SkinFaceService.Settings faceCache,
                                    List<String> problems) {

    /**
     * Also starts the warning text used when the file cannot be parsed.
     */
    public static final String FILE_NAME = "joinme.yml";

    /**
     * Lines given to YamlComments.apply together with COMMENTS after every successful load.
     */
    private static final List<String> HEADER = List.of(
            "JoinMe on this game server. The rules for /joinme (cooldowns, costs, lifetime, audience, groups)",
            "are in joinme.yml on the proxy, the texts in the messages files under joinme.",
            "",
            "A player who clicks a JoinMe arrives here. A game plugin that registered a JoinMe handler decides",
            "what happens next. Without one, or when the handler hands the player back, the fallback below",
            "puts him into the creator's world.");

    /**
     * Comment texts by dotted key path; each path matches a node path set in fillDefaults or one
     * of its parent sections. Map.ofEntries rejects duplicate keys when the class loads, so each
     * path can appear only once.
     */
    private static final Map<String, List<String>> COMMENTS = Map.ofEntries(
            Map.entry("fallback", List.of("What happens without a game plugin handler.")),
            Map.entry("fallback.same-world", List.of(
                    "Puts the player into the world of the creator, for servers with one arena per world.",
                    "false leaves him where the server puts every joining player.")),
            Map.entry("fallback.position",
                    List.of("spawn: the spawn of that world. creator: right next to the creator.")),
            Map.entry("arrival", List.of("Arriving players.")),
            Map.entry("arrival.delay-ticks", List.of(
                    "Ticks to wait after the join before the player is moved, so join plugins finish first.")),
            Map.entry("arrival.send-back-when-refused", List.of(
                    "Sends the player back to the server he came from when a handler refuses him.")),
            Map.entry("arrival.message", List.of("Tells the player whom he joined (joinme.arrived).")),
            Map.entry("sub-commands", List.of(
                    "false hides a part of /joinme everywhere: help, tab completion and menus.",
                    "preview sends the JoinMe message only to the player who types /joinme preview, on every",
                    "server and without cooldown or cost, so he can see how it looks. It needs torvaren.joinme.")),
            Map.entry("lobby.navigator-entry", List.of(
                    "With TorvarenLobby: a JoinMe entry in the navigator that lists the open JoinMes as heads.")),
            Map.entry("face", List.of(
                    "Skin faces for torvaren.skinFaces() on this server: 8 x 8 chat pixels of a player's face.",
                    "Skins come only from the public URL on textures.minecraft.net.")),
            Map.entry("face.cache-size", List.of("Faces kept in memory, by texture.")),
            Map.entry("face.disk-cache", List.of("Also keeps computed faces in the folder skin-faces.")),
            Map.entry("face.download-timeout-millis", List.of("Longest wait for one skin download.")));

    /**
     * A null position, subCommands or faceCache becomes SPAWN, ALL or DEFAULT, so these accessors
     * never return null. problems is copied into an unmodifiable list, which throws on a null list
     * or a null entry.
     */
    public BackendJoinMeSettings {
        position = position == null ? ArrivalPlan.Position.SPAWN : position;
        subCommands = subCommands == null ? JoinMeSubCommands.ALL : subCommands;
        faceCache = faceCache == null ? SkinFaceService.Settings.DEFAULT : faceCache;
        problems = List.copyOf(problems);
    }

    /**
     * A parse error does not throw: it returns the defaults with one problem naming the error, and
     * the early return skips both the save and the comments, so the broken file stays as it is.
     * Other I/O failures, such as creating the folder or saving, are rethrown as
     * UncheckedIOException.
     */
    public static BackendJoinMeSettings load(Path file) {
        try {
            // toAbsolutePath gives a bare relative file name a parent folder; the null check
            // covers a path that is a root.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file)
                    .nodeStyle(NodeStyle.BLOCK)
                    .indent(2)
                    .build();
            CommentedConfigurationNode root;
            try {
                // A missing file starts as an empty node, so fillDefaults below adds every key and
                // the save creates the file.
                root = Files.exists(file) ? loader.load() : loader.createNode();
            } catch (ConfigurateException e) {
                return read(filled(), List.of(FILE_NAME + " could not be read, using the defaults: "
                        + e.getMessage()));
            }
            // Saving only when a key was added keeps a complete file from being rewritten by the
            // loader on every load.
            if (fillDefaults(root)) {
                loader.save(root);
            }
            // Every path that reaches this line has a file on disk: either it existed already, or
            // it was empty, got defaults and was saved just above.
            YamlComments.apply(file, HEADER, COMMENTS);
            // The tree in memory is read, so values added a moment ago are read the same way as
            // values that came from disk.
            return read(root, List.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Settings built without any file, from the same values fillDefaults writes, with no problems.
     */
    public static BackendJoinMeSettings defaults() {
        return read(filled(), List.of());
    }

    /**
     * Each key that is missing reads as the same default that fillDefaults writes, so a tree
     * without the key and a filled tree give equal settings; problems starts as a copy of initial.
     */
    static BackendJoinMeSettings read(ConfigurationNode root, List<String> initial) {
        List<String> problems = new ArrayList<>(initial);
        String positionText = root.node("fallback", "position").getString("spawn");
        // An unknown text keeps the defaults working: position 'behind' adds "fallback.position
        // 'behind' is neither spawn nor creator, using spawn" and uses SPAWN.
        ArrivalPlan.Position position = ArrivalPlan.Position.byId(positionText)
                .orElseGet(() -> {
                    problems.add("fallback.position '" + positionText
                            + "' is neither spawn nor creator, using spawn");
                    return ArrivalPlan.Position.SPAWN;
                });
        // Only switches set to false are collected; a missing switch counts as on.
        Set<String> off = new LinkedHashSet<>();
        for (String key : JoinMeSubCommands.SWITCHES) {
            if (!root.node("sub-commands", key).getBoolean(true)) {
                off.add(key);
            }
        }
        // Unknown keys under sub-commands only add a problem and are otherwise ignored. For
        // example, create gives "sub-commands.create is unknown, known are [list, cancel,
        // preview]", because create cannot be switched off.
        root.node("sub-commands").childrenMap().keySet().forEach(key -> {
            if (!JoinMeSubCommands.SWITCHES.contains(key.toString())) {
                problems.add("sub-commands." + key + " is unknown, known are "
                        + JoinMeSubCommands.SWITCHES);
            }
        });
        ConfigurationNode arrival = root.node("arrival");
        // The delay is clamped silently with no problem added: 500 becomes 200 and -5 becomes 0.
        // The face values are passed on as read.
        return new BackendJoinMeSettings(
                root.node("fallback", "same-world").getBoolean(true),
                position,
                Math.clamp(arrival.node("delay-ticks").getInt(10), 0, 200),
                arrival.node("send-back-when-refused").getBoolean(true),
                arrival.node("message").getBoolean(true),
                new JoinMeSubCommands(off),
                root.node("lobby", "navigator-entry").getBoolean(true),
                new SkinFaceService.Settings(
                        root.node("face", "cache-size").getInt(512),
                        root.node("face", "disk-cache").getBoolean(true),
                        root.node("face", "download-timeout-millis").getLong(3000L)),
                problems);
    }

    /**
     * Fills missing keys with their defaults, never touching what is set.
     *
     * @return whether anything was added
     */
    static boolean fillDefaults(ConfigurationNode root) throws SerializationException {
        // |= runs every setIfAbsent. A short-circuit || would stop at the first added key and
        // leave the later keys missing.
        boolean changed = false;
        changed |= setIfAbsent(root.node("fallback", "same-world"), true);
        changed |= setIfAbsent(root.node("fallback", "position"), "spawn");
        changed |= setIfAbsent(root.node("arrival", "delay-ticks"), 10);
        changed |= setIfAbsent(root.node("arrival", "send-back-when-refused"), true);
        changed |= setIfAbsent(root.node("arrival", "message"), true);
        for (String key : JoinMeSubCommands.SWITCHES) {
            // Each value here must match the fallback that read uses for the same key, or a new
            // file and a tree missing that key would give different settings.
            changed |= setIfAbsent(root.node("sub-commands", key), true);
        }
        changed |= setIfAbsent(root.node("lobby", "navigator-entry"), true);
        changed |= setIfAbsent(root.node("face", "cache-size"), 512);
        changed |= setIfAbsent(root.node("face", "disk-cache"), true);
        changed |= setIfAbsent(root.node("face", "download-timeout-millis"), 3000);
        return changed;
    }

    /**
     * Builds a detached tree holding only the defaults. The checked exception is turned into
     * IllegalStateException, because a failure here means the default values themselves cannot be
     * set.
     */
    private static CommentedConfigurationNode filled() {
        CommentedConfigurationNode root = CommentedConfigurationNode.root();
        try {
            fillDefaults(root);
        } catch (SerializationException e) {
            throw new IllegalStateException(e);
        }
        return root;
    }

    private static boolean setIfAbsent(ConfigurationNode node, Object value)
            throws SerializationException {
        // A virtual node is a path with no value in the tree. A key present in the file is not
        // virtual, so it is left alone even when its value cannot be read as the wanted type.
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }
}
