/*
 * Reads the metrics and update-check switches and the releases address from a YAML file. The
 * same load, fill and save-on-change cycle as the core config gives every deleted key its default
 * back. The constructor keeps the update interval at one hour or more, whatever the file says.
 */
package net.torvaren.shared.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.torvaren.shared.update.UpdateChecker;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Platform level switches: the bStats metrics toggle and the update checker.
 */
public record PlatformSettings(boolean metrics, boolean updateCheck, int updateIntervalHours, boolean notifyStaff,
                               String updateUrl) {

    /** Everything on, with an update check every 6 hours. */
    public static final PlatformSettings DEFAULT = new PlatformSettings(true, true, 6, true, UpdateChecker.RELEASES);

    public PlatformSettings {
        // Clamps the interval: 0 or -5 becomes 1, and 6 stays 6.
        updateIntervalHours = Math.max(1, updateIntervalHours);
    }

    /** Loads the settings, filling defaults for missing keys like the core config does. */
    public static PlatformSettings load(Path file) {
        try {
            // Unlike ConfigLoader, no parent directory is created here before loading.
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            CommentedConfigurationNode root = loader.load();

            // Each key is filled on its own, so a deleted line gets its default back.
            boolean changed = fill(root.node("metrics", "enabled"), DEFAULT.metrics());
            // |= instead of || keeps every remaining fill running after the first one reports a
            // change.
            changed |= fill(root.node("update-check", "enabled"), DEFAULT.updateCheck());
            changed |= fill(root.node("update-check", "interval-hours"), DEFAULT.updateIntervalHours());
            changed |= fill(root.node("update-check", "notify-staff"), DEFAULT.notifyStaff());
            changed |= fill(root.node("update-check", "url"), DEFAULT.updateUrl());
            // The file is written only when at least one key was added.
            if (changed) {
                loader.save(root);
            }

            // Read after the fill, so each fallback applies only when a node has no value. The
            // interval still passes through the clamp.
            return new PlatformSettings(
                    root.node("metrics", "enabled").getBoolean(DEFAULT.metrics()),
                    root.node("update-check", "enabled").getBoolean(DEFAULT.updateCheck()),
                    root.node("update-check", "interval-hours").getInt(DEFAULT.updateIntervalHours()),
                    root.node("update-check", "notify-staff").getBoolean(DEFAULT.notifyStaff()),
                    root.node("update-check", "url").getString(DEFAULT.updateUrl()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the value only on a virtual, absent node and reports whether it did. The throws
     * IOException clause covers Configurate's SerializationException.
     */
    private static boolean fill(ConfigurationNode node, Object value) throws IOException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }
}
