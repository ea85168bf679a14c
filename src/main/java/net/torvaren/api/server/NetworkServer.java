/*
 * Describes one server in the network with its address, group and free-form properties. The group
 * is stored in lower case, so group comparisons do not depend on case.
 */
package net.torvaren.api.server;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Ein Server im Netzwerk.
 *
 * @param name  der Name des Servers.
 * @param group die Gruppe, klein geschrieben.
 */
public record NetworkServer(
        String name,
        String displayName,
        String host,
        int port,
        String group,
        Map<String, String> properties) {

    /** Die Gruppe der Lobbys. */
    public static final String GROUP_LOBBY = "lobby";

    /** Die Standardgruppe. */
    public static final String GROUP_DEFAULT = "default";

    public NetworkServer {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(host, "host");
        // Locale.ROOT makes the lower-casing independent of the default locale.
        group = Objects.requireNonNull(group, "group").toLowerCase(Locale.ROOT);
        // Map.copyOf gives an immutable copy and rejects null keys or values.
        properties = Map.copyOf(Objects.requireNonNull(properties, "properties"));
    }

    /** Eine Eigenschaft, leer, wenn sie nicht gesetzt ist. */
    public Optional<String> property(String key) {
        return Optional.ofNullable(properties.get(key));
    }

    /** Ob der Server zur Gruppe gehoert, ohne Ruecksicht auf Gross- und Kleinschreibung. */
    public boolean inGroup(String group) {
        // Case is ignored on both sides, and a null argument yields false.
        return this.group.equalsIgnoreCase(group);
    }
}
