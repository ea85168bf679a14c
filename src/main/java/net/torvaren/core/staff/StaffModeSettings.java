/*
 * Reads the nick and vanish switches under staff-mode in config.yml with Configurate. Any switch
 * missing from the file is first written back with its default, nick on and vanish off.
 */
package net.torvaren.core.staff;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * The {@code staff-mode} keys of {@code config.yml}.
 */
public record StaffModeSettings(boolean nick, boolean vanish) {

    public static StaffModeSettings load(final Path path) {
        try {
            final YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(path).nodeStyle(NodeStyle.BLOCK).indent(2).build();
            // A missing file starts as an empty node; the save below then creates it holding both
            // defaults.
            final CommentedConfigurationNode root = Files.exists(path)
                    ? loader.load() : loader.createNode();
            final ConfigurationNode staff = root.node("staff-mode");

            // The defaults are written only where they are missing, so a value set by hand survives.
            boolean dirty = false;
            if (staff.node("nick").virtual()) { staff.node("nick").set(true); dirty = true; }
            if (staff.node("vanish").virtual()) { staff.node("vanish").set(false); dirty = true; }
            // The file is only written when a default was added, in block style with an indent of
            // 2, and is otherwise left untouched.
            if (dirty) loader.save(root);

            // The fallbacks match the written defaults, so a value that cannot be read as a
            // boolean is treated like a missing one.
            return new StaffModeSettings(
                    staff.node("nick").getBoolean(true),
                    staff.node("vanish").getBoolean(false));
        } catch (final IOException exception) {
            // Wrapped unchecked, so a read or save failure reaches the caller of load as an
            // UncheckedIOException.
            throw new UncheckedIOException(exception);
        }
    }
}
