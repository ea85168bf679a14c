/*
 * A named group of servers with a display name and properties, whose name is stored in lower case.
 */
package net.torvaren.api.server;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Eine Gruppe von Servern, der Name klein geschrieben. */
public record ServerGroup(String name, String displayName, Map<String, String> properties) {

    public ServerGroup {
        // Lower-cased with Locale.ROOT, the same way NetworkServer stores its group, so the two
        // can be compared directly.
        name = Objects.requireNonNull(name, "name").toLowerCase(Locale.ROOT);
        Objects.requireNonNull(displayName, "displayName");
        // Immutable copy; null keys or values are rejected.
        properties = Map.copyOf(Objects.requireNonNull(properties, "properties"));
    }

    /** Eine Eigenschaft, leer, wenn sie nicht gesetzt ist. */
    public Optional<String> property(String key) {
        return Optional.ofNullable(properties.get(key));
    }
}
