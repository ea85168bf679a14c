/*
 * Reads the network's backend servers and server groups from a YAML file, copying a bundled
 * default into place on first start. Everything is loaded once in the constructor into immutable
 * lists, and later edits to the file are not seen. Each server or group entry keeps its unreserved
 * scalar keys as string properties. A server's group comes from its group field, then from a
 * legacy category field, and finally falls back to "default".
 */
package net.torvaren.shared.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerGroup;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/** {@link ServerDirectory} backed by a hand-editable YAML file. */
public final class YamlServerDirectory implements ServerDirectory {

  /**
   * Keys that are part of the schema of {@code servers.yml} itself, and so
   * must not leak into a backend server's custom data.
   */
  private static final Set<String> RESERVED_KEYS =
      Set.of("display-name", "host", "port", "group", "category");

  /**
   * Immutable lists, fixed at construction; every accessor returns these same instances.
   */
  private final List<NetworkServer> servers;
  private final List<ServerGroup> groups;

  /**
   * Loads the directory from {@code file}, first copying the bundled
   * {@code servers.yml} resource there when no file exists yet.
   *
   * @param file location of {@code servers.yml} on disk
   */
  public YamlServerDirectory(Path file) {
    // The seeding runs first, so a newly copied default file is what gets parsed; any I/O failure
    // is rethrown unchecked.
    try {
      seedIfAbsent(file);
      this.servers = load(file);
      this.groups = loadGroups(file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public List<NetworkServer> servers() {
    return servers;
  }

  @Override
  public List<ServerGroup> groups() {
    return groups;
  }

  @Override
  public Optional<NetworkServer> byName(String name) {
    // Matching ignores case and returns the first match in file order. A null name matches
    // nothing.
    return servers.stream().filter(server -> server.name().equalsIgnoreCase(name)).findFirst();
  }

  /** Copies the bundled default {@code servers.yml} to {@code target} only when it does not already exist. */
  private static void seedIfAbsent(Path target) throws IOException {
    // An existing file is never overwritten, so any edits to it are kept.
    if (Files.exists(target)) {
      return;
    }
    // The path is made absolute so that a bare relative file name still resolves to a parent
    // directory to create.
    final Path parent = target.toAbsolutePath().getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }
    try (InputStream resource = YamlServerDirectory.class.getClassLoader().getResourceAsStream("servers.yml")) {
      // When the resource is not bundled, no file is written, and both loaders then return empty
      // lists.
      if (resource != null) {
        Files.copy(resource, target);
      }
    }
  }

  /**
   * Reads the optional top-level {@code groups} section. An absent section
   * yields an empty list rather than an error.
   */
  private static List<ServerGroup> loadGroups(Path file) throws IOException {
    if (Files.notExists(file)) {
      return List.of();
    }
    // Each loader parses the file separately, so servers and groups are read in two passes.
    final var loader = YamlConfigurationLoader.builder().path(file).build();
    final var root = loader.load();
    final List<ServerGroup> loaded = new ArrayList<>();
    for (final var entry : root.node("groups").childrenMap().entrySet()) {
      final String name = entry.getKey().toString();
      final var node = entry.getValue();
      // Any scalar beyond the display name is a custom field for the group.
      final Map<String, String> properties = new HashMap<>();
      // Nested sections and null values are skipped; only scalar values become properties.
      node.childrenMap().forEach((key, child) -> {
        final String property = key.toString();
        if (!"display-name".equals(property)
            && child.childrenMap().isEmpty()
            && child.getString() != null) {
          properties.put(property, child.getString());
        }
      });
      // The display name defaults to the group's key.
      loaded.add(new ServerGroup(name, node.node("display-name").getString(name), properties));
    }
    return List.copyOf(loaded);
  }

  /**
   * A server's group: the {@code group} field, falling back to the legacy
   * {@code category} field (mapping {@code LOBBY}/{@code BUILD}/{@code GAME}
   * in any case to lowercase and keeping other values as written), and
   * finally to {@code default}.
   */
  private static String groupOf(ConfigurationNode node) {
    final String group = node.node("group").getString();
    // A non-blank group wins even when a category is also set.
    if (group != null && !group.isBlank()) {
      return group;
    }
    final String legacyCategory = node.node("category").getString();
    if (legacyCategory != null && !legacyCategory.isBlank()) {
      // "Lobby" becomes "lobby", while an unknown value such as "Minigame" is returned exactly as
      // written.
      return switch (legacyCategory.toUpperCase(Locale.ROOT)) {
        case "LOBBY" -> "lobby";
        case "BUILD" -> "build";
        case "GAME" -> "game";
        default -> legacyCategory;
      };
    }
    return "default";
  }

  /** Parses the YAML tree into immutable {@link NetworkServer} records. */
  private static List<NetworkServer> load(Path file) throws IOException {
    if (Files.notExists(file)) {
      return List.of();
    }
    final var loader = YamlConfigurationLoader.builder().path(file).build();
    final var root = loader.load();
    final List<NetworkServer> loaded = new ArrayList<>();
    for (final var entry : root.node("servers").childrenMap().entrySet()) {
      final String name = entry.getKey().toString();
      final var node = entry.getValue();
      // Any scalar key beyond the schema is the server's custom data; nested
      // sections are ignored.
      final Map<String, String> properties = new HashMap<>();
      // Reserved schema keys are excluded, so for example host never appears among the custom
      // properties.
      node.childrenMap().forEach((key, child) -> {
        final String property = key.toString();
        if (!RESERVED_KEYS.contains(property)
            && child.childrenMap().isEmpty()
            && child.getString() != null) {
          properties.put(property, child.getString());
        }
      });
      loaded.add(
          new NetworkServer(
              name,
              node.node("display-name").getString(name),
              node.node("host").getString("127.0.0.1"),
              node.node("port").getInt(25565),
              groupOf(node),
              properties));
    }
    return List.copyOf(loaded);
  }
}
