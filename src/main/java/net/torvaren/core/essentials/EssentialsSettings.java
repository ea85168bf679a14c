/*
 * Reads the essentials section of config.yml: the /pingtest duration and one switch per feature
 * under essentials.commands. Like the other settings, a missing key gets its default written into
 * the file (30 seconds, every command on), and the file is saved only when something was added.
 */
package net.torvaren.core.essentials;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/** The options of the {@code essentials} section of the config. */
public final class EssentialsSettings {

    private static final int DEFAULT_PINGTEST_SECONDS = 30;

    private EssentialsSettings() {
        throw new AssertionError();
    }

    /** essentials.pingtest-seconds, at least 1. */
    public static int pingTestSeconds(Path configYml) {
        int[] seconds = new int[1];
        edit(configYml, essentials -> {
            boolean changed = fill(essentials.node("pingtest-seconds"), DEFAULT_PINGTEST_SECONDS);
            seconds[0] = Math.max(1, essentials.node("pingtest-seconds").getInt(DEFAULT_PINGTEST_SECONDS));
            return changed;
        });
        return seconds[0];
    }

    /** Whether each key under essentials.commands is on; a missing key is written as true. */
    public static Map<String, Boolean> commands(Path configYml, List<String> keys) {
        Map<String, Boolean> switches = new LinkedHashMap<>();
        edit(configYml, essentials -> {
            boolean changed = false;
            for (String key : keys) {
                ConfigurationNode node = essentials.node("commands", key);
                changed |= fill(node, true);
                switches.put(key, node.getBoolean(true));
            }
            return changed;
        });
        return switches;
    }

    private interface Edit {
        /** Reads the essentials node and reports whether a default was written. */
        boolean apply(ConfigurationNode essentials) throws SerializationException;
    }

    private static void edit(Path file, Edit edit) {
        try {
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            CommentedConfigurationNode root = loader.load();
            if (edit.apply(root.node("essentials"))) {
                loader.save(root);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Leaves a key the user already set untouched and reports whether a default was written. */
    private static boolean fill(ConfigurationNode node, Object value) throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }
}
