/*
 * Loads the click sound, volume and pitch from the menu section of the YAML config. If any of the
 * three keys is missing, it writes all three back and saves before returning the values.
 */
package net.torvaren.core.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/** Click sound played in menus. */
public record MenuSettings(String clickSound, float clickVolume, float clickPitch) {

    /**
     * Written into the file when the key is missing, and also used as the fallback on read.
     */
    private static final String DEFAULT_SOUND = "minecraft:ui.button.click";
    private static final double DEFAULT_VOLUME = 0.6;
    private static final double DEFAULT_PITCH = 1.2;

    public static MenuSettings load(Path file) {
        try {
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            CommentedConfigurationNode root = loader.load();
            ConfigurationNode menu = root.node("menu");
            // A single missing key is enough to rewrite the whole block. Keys that already exist
            // get their current value back, because getString or getDouble returns the stored
            // value before the default is used.
            if (menu.node("click-sound").virtual() || menu.node("click-volume").virtual()
                    || menu.node("click-pitch").virtual()) {
                menu.node("click-sound").set(menu.node("click-sound").getString(DEFAULT_SOUND));
                menu.node("click-volume").set(menu.node("click-volume").getDouble(DEFAULT_VOLUME));
                menu.node("click-pitch").set(menu.node("click-pitch").getDouble(DEFAULT_PITCH));
                // The file is saved only in that case, so a complete menu section never causes a
                // write.
                loader.save(root);
            }
            // The doubles are narrowed to float, so the 0.6 default becomes 0.6f.
            return new MenuSettings(
                    menu.node("click-sound").getString(DEFAULT_SOUND),
                    (float) menu.node("click-volume").getDouble(DEFAULT_VOLUME),
                    (float) menu.node("click-pitch").getDouble(DEFAULT_PITCH));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
