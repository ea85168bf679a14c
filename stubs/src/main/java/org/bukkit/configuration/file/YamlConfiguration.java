/* Stand-in for Bukkit's YamlConfiguration, as far as the relocated bStats calls it: flat keys with defaults, load and save. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import net.torvaren.stubs.server.MiniYaml;

public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** Reads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.values.putAll(MiniYaml.parseMap(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            // Bukkit logs and returns what it has
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }
    public void addDefault(String path, Object value) { defaults.put(path, value); }
    public boolean isSet(String path) { return values.containsKey(path); }

    private Object get(String path) {
        // Takes the path as one literal key; Bukkit walks dot-separated sections.
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        // Parses the text of any stored value, so the string "true" gives true, where Bukkit
        // returns def for any value that is not a Boolean.
        return value == null ? def : Boolean.parseBoolean(value.toString());
    }

    public void save(File file) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>(values);
        if (options.copyDefaults()) defaults.forEach(all::putIfAbsent);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) out.append("# ").append(line).append('\n');
        }
        all.forEach((key, value) -> out.append(key).append(": ").append(value instanceof String s ? "'" + s.replace("'", "''") + "'" : value).append('\n'));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), out.toString(), StandardCharsets.UTF_8);
    }
}
