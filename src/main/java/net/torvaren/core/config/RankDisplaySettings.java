/*
 * Describes how ranks are displayed: the line before the name, the line where the rank stands
 * alone, the characters cut off the prefix, and the LuckPerms meta key. load fills in missing
 * keys, saves, and reads the section back. The constructor then replaces blank lines with the
 * plain placeholders.
 */
package net.torvaren.core.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * The {@code rank-display} section of the config.
 *
 * <p>{@code %prefix%} stands for the prefix, {@code %rank%} for the rank alone: the LuckPerms
 * meta key set here, else the prefix with its separator cut off.</p>
 */
public record RankDisplaySettings(String beforeName, String alone, String trim, String luckPermsMeta) {

    public static final String PREFIX = "%prefix%";
    public static final String RANK = "%rank%";

    /**
     * Each entry is one character to cut off. The list is joined into one string, so both the
     * record and DEFAULT keep trim as a set of characters rather than a list.
     */
    public static final List<String> DEFAULT_TRIM = List.of(
            "┃", "|", "│", "»", ">", "•", "·", ":", "-", "➤", "▏");

    public static final String DEFAULT_META = "rank-label";

    public static final RankDisplaySettings DEFAULT = new RankDisplaySettings(
            RankDisplaySettings.PREFIX, RankDisplaySettings.RANK,
            String.join("", DEFAULT_TRIM), DEFAULT_META);

    /**
     * A blank or null line falls back to its bare placeholder, so a rank is always shown. trim and
     * luckPermsMeta accept empty strings, and an empty meta key means only the trimmed prefix is
     * used.
     */
    public RankDisplaySettings {
        beforeName = beforeName == null || beforeName.isBlank() ? PREFIX : beforeName;
        alone = alone == null || alone.isBlank() ? RANK : alone;
        trim = trim == null ? "" : trim;
        luckPermsMeta = luckPermsMeta == null ? "" : luckPermsMeta.trim();
    }

    /**
     * Each fill call writes only a key that is absent. changed is combined with |=, so every
     * missing key is still written after an earlier one returned true.
     */
    public static RankDisplaySettings load(Path file) {
        try {
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            CommentedConfigurationNode root = loader.load();
            ConfigurationNode display = root.node("rank-display");

            boolean changed = fill(display.node("before-name"), PREFIX);
            changed |= fill(display.node("alone"), RANK);
            if (display.node("trim").virtual()) {
                display.node("trim").setList(String.class, DEFAULT_TRIM);
                changed = true;
            }
            changed |= fill(display.node("luckperms-meta"), DEFAULT_META);
            if (changed) {
                loader.save(root);
            }

            // The trim list from the file is joined without a separator. A list of "┃" and "|"
            // gives "┃|", and an empty list gives an empty trim.
            return new RankDisplaySettings(
                    display.node("before-name").getString(PREFIX),
                    display.node("alone").getString(RANK),
                    String.join("", display.node("trim").getList(String.class, DEFAULT_TRIM)),
                    display.node("luckperms-meta").getString(DEFAULT_META));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns true only when the key was absent and has just been set. It throws IOException so
     * that the SerializationException from set reaches the catch in load.
     */
    private static boolean fill(ConfigurationNode node, String value) throws IOException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }
}
