/*
 * Reads the game-state section of the YAML config into a record. It first writes defaults for any
 * missing key and saves the file once if anything was added, then reads the section back. Each
 * GameState in GameStateParser.DEFAULT_MAPPING becomes a lower-case key under mapping, and the
 * words in each list identify that state.
 */
package net.torvaren.core.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.torvaren.api.server.GameState;
import net.torvaren.shared.status.GameStateParser;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * The {@code game-state} section of the config. Missing keys are filled with their defaults
 * and written back to the file.
 */
public record GameStateSettings(String placeholder, boolean writeMotd,
                                Map<GameState, List<String>> mapping) {

    /**
     * Map.copyOf gives an unmodifiable map, so callers cannot change the settings later. It throws
     * on null keys or values, and it does not keep the LinkedHashMap order that load builds.
     */
    public GameStateSettings {
        mapping = Map.copyOf(mapping);
    }

    /**
     * Only keys that are absent count as virtual, so values a user set, including an empty
     * placeholder, are never overwritten. The defaults are filled in before anything is read,
     * which lets the later reads see the values just written.
     */
    public static GameStateSettings load(Path file) {
        try {
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            CommentedConfigurationNode root = loader.load();
            ConfigurationNode section = root.node("game-state");

            boolean changed = false;
            // A placeholder that is empty by default means the state comes from the API, as the
            // config comment explains.
            if (section.node("placeholder").virtual()) {
                section.node("placeholder").set("");
                changed = true;
            }
            if (section.node("write-motd").virtual()) {
                section.node("write-motd").set(true);
                changed = true;
            }
            // Keys are enum constant names lower-cased with Locale.ROOT, so a constant FOO becomes
            // mapping.foo whatever the system locale is. Only states in DEFAULT_MAPPING are filled
            // in or read, so extra keys under mapping in the file are ignored.
            for (Map.Entry<GameState, List<String>> entry : GameStateParser.DEFAULT_MAPPING.entrySet()) {
                ConfigurationNode words = section.node("mapping",
                        entry.getKey().name().toLowerCase(Locale.ROOT));
                if (words.virtual()) {
                    words.setList(String.class, entry.getValue());
                    changed = true;
                }
            }
            // The save happens at most once per load, and only when some default was added, so an
            // unchanged file is left untouched.
            if (changed) {
                loader.save(root);
            }

            Map<GameState, List<String>> mapping = new LinkedHashMap<>();
            for (GameState state : GameStateParser.DEFAULT_MAPPING.keySet()) {
                mapping.put(state, section.node("mapping", state.name().toLowerCase(Locale.ROOT))
                        .getList(String.class, List.of()));
            }
            return new GameStateSettings(
                    section.node("placeholder").getString(""),
                    section.node("write-motd").getBoolean(true),
                    mapping);
        } catch (SerializationException e) {
            throw new IllegalStateException("Invalid game-state section in " + file.getFileName(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
