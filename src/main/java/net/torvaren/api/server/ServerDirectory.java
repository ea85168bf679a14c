/*
 * Looks up network servers by name and by group; the group helpers are default methods built on
 * servers() and groups().
 */
package net.torvaren.api.server;

import java.util.List;
import java.util.Optional;

/** Das Verzeichnis der Server im Netzwerk. */
public interface ServerDirectory {

    /** Alle Server. */
    List<NetworkServer> servers();

    /** Der Server mit diesem Namen. */
    Optional<NetworkServer> byName(String name);

    /** Alle Gruppen, ohne eigene Umsetzung keine. */
    default List<ServerGroup> groups() {
        return List.of();
    }

    /** Die Gruppe mit diesem Namen, ohne Ruecksicht auf Gross- und Kleinschreibung. */
    default Optional<ServerGroup> group(String name) {
        // With the default groups() this is always empty; otherwise the first case-insensitive
        // match wins.
        return groups().stream().filter(group -> group.name().equalsIgnoreCase(name)).findFirst();
    }

    /** Alle Server einer Gruppe. */
    default List<NetworkServer> byGroup(String group) {
        // Filters servers() in their existing order through inGroup, so the case of the group name
        // does not matter.
        return servers().stream().filter(server -> server.inGroup(group)).toList();
    }
}
