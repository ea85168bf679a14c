/*
 * Loads the seven vanish switches from the config, writes true for any that are missing, and saves
 * once if something was added. A LinkedHashMap holds the defaults, in file order, and then the
 * values read, before they are unpacked into the record.
 */
package net.torvaren.core.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/** The options of the {@code vanish} section of the config. */
public record VanishSettings(
        boolean silentContainers,
        boolean silentBlocks,
        boolean flight,
        boolean invincible,
        boolean noHunger,
        boolean mobsIgnore,
        boolean inspectInventories) {

    /**
     * All seven are true, the same as the defaults written by load.
     */
    public static final VanishSettings DEFAULT = new VanishSettings(true, true, true, true, true, true, true);

    public static VanishSettings load(Path file) {
        try {
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            CommentedConfigurationNode root = loader.load();
            ConfigurationNode vanish = root.node("vanish");

            // Each entry starts as the key's default and is overwritten with the value read. The
            // insertion order sets the order in which missing keys are added to the file.
            Map<String, Boolean> values = new LinkedHashMap<>();
            values.put("silent-containers", true);
            values.put("silent-blocks", true);
            values.put("flight", true);
            values.put("invincible", true);
            values.put("no-hunger", true);
            values.put("mobs-ignore", true);
            values.put("inspect-inventories", true);

            boolean changed = false;
            for (Map.Entry<String, Boolean> entry : values.entrySet()) {
                // The key is filled before it is read, so a key that was just added reads back as
                // true. setValue does not change the map's structure, so updating entries during
                // the loop is allowed.
                changed |= fill(vanish.node(entry.getKey()), entry.getValue());
                entry.setValue(vanish.node(entry.getKey()).getBoolean(entry.getValue()));
            }
            if (changed) {
                loader.save(root);
            }
            // All seven keys were added above, so no get returns null and unboxing cannot fail.
            return new VanishSettings(
                    values.get("silent-containers"), values.get("silent-blocks"),
                    values.get("flight"), values.get("invincible"),
                    values.get("no-hunger"), values.get("mobs-ignore"),
                    values.get("inspect-inventories"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Leaves a key the user already set untouched and reports whether a default was written.
     */
    private static boolean fill(ConfigurationNode node, boolean value) throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }
}
