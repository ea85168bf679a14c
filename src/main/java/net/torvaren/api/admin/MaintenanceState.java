/*
 * Holds an immutable snapshot of the maintenance switches: a network flag plus sorted, lowercased
 * sets of server and group names. of parses prefixed target strings into those sets, targets
 * renders them back, and the blocked checks compare lowercased names against them. validName is
 * also the name grammar Broadcast uses for its scopes.
 */
package net.torvaren.api.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The network's maintenance switches at one point in time.
 *
 * @param network whether the whole network is closed
 * @param servers server names whose players are kept out
 * @param groups  group names whose players are kept out
 */
public record MaintenanceState(boolean network, Set<String> servers, Set<String> groups) {

    /**
     * The name grammar: a token of 1 to 64 characters without whitespace or a colon.
     */
    public static final Pattern NAME = Pattern.compile("[^\\s:]{1,64}");

    /** The prefix addressing a single server. */
    public static final String SERVER_PREFIX = "server:";

    /** The prefix addressing a group of servers. */
    public static final String GROUP_PREFIX = "group:";

    /** Nothing is closed. */
    public static final MaintenanceState OPEN = new MaintenanceState(false, Set.of(), Set.of());

    /**
     * Every construction path, including OPEN and of, runs through normalized, so both sets are
     * always unmodifiable, sorted and lowercase.
     */
    public MaintenanceState {
        servers = normalized(servers);
        groups = normalized(groups);
    }

    /**
     * Builds a state from the network flag and prefixed targets.
     *
     * <p>Targets are matched case-insensitively; entries without a known prefix or
     * with an invalid name are ignored.</p>
     */
    public static MaintenanceState of(boolean network, Collection<String> entries) {
        Set<String> servers = new TreeSet<>();
        Set<String> groups = new TreeSet<>();
        if (entries != null) {
            for (String entry : entries) {
                // A null entry becomes empty and matches neither prefix, so it is dropped like any
                // unknown entry; " Server:Lobby " becomes server:lobby and adds lobby, while a
                // bare group: is skipped because its name is empty.
                String target = entry == null ? "" : entry.trim().toLowerCase(Locale.ROOT);
                if (target.startsWith(SERVER_PREFIX) && validName(target.substring(SERVER_PREFIX.length()))) {
                    servers.add(target.substring(SERVER_PREFIX.length()));
                } else if (target.startsWith(GROUP_PREFIX) && validName(target.substring(GROUP_PREFIX.length()))) {
                    groups.add(target.substring(GROUP_PREFIX.length()));
                }
            }
        }
        return new MaintenanceState(network, servers, groups);
    }

    /**
     * Whether {@code name} matches {@link #NAME}.
     */
    public static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * Normalises a server or group name the way a stored target is.
     *
     * @throws IllegalArgumentException if {@code name} is no valid name
     */
    public static String name(String name) {
        // Unlike normalized, this trims before validating, and unlike of, it throws instead of
        // silently dropping; " Lobby " gives lobby, while a blank name or "a:b" fails.
        String value = name == null ? "" : name.trim();
        if (!validName(value)) {
            throw new IllegalArgumentException("'" + name + "' is no server or group name");
        }
        return value.toLowerCase(Locale.ROOT);
    }

    /** Whether the given server is closed by its own switch; the network switch is not considered. */
    public boolean serverBlocked(String server) {
        // Only the argument is lowercased here, because the stored set already is; Lobby and LOBBY
        // both match a stored lobby, and a null name is never blocked.
        return server != null && servers.contains(server.toLowerCase(Locale.ROOT));
    }

    /** Whether the given group is closed. */
    public boolean groupBlocked(String group) {
        return group != null && groups.contains(group.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether the given server or the given group is closed.
     *
     * @param server server name
     * @param group  group name
     */
    public boolean blocks(String server, String group) {
        // The network flag is not consulted, so callers must check network separately to know
        // whether everything is closed.
        return serverBlocked(server) || groupBlocked(group);
    }

    /** Whether anything is closed at all. */
    public boolean anything() {
        return network || !servers.isEmpty() || !groups.isEmpty();
    }

    /**
     * The closed servers and groups rendered with their prefixes.
     */
    public List<String> targets() {
        List<String> targets = new ArrayList<>();
        // Servers come before groups and each TreeSet is sorted, so the order is deterministic,
        // for example [server:a, server:b, group:x].
        servers.forEach(server -> targets.add(SERVER_PREFIX + server));
        groups.forEach(group -> targets.add(GROUP_PREFIX + group));
        return List.copyOf(targets);
    }

    private static Set<String> normalized(Set<String> values) {
        Set<String> normalized = new TreeSet<>();
        if (values != null) {
            // Invalid names, null included, are filtered out rather than rejected, and nothing is
            // trimmed, so " lobby" with a leading space is dropped because whitespace fails NAME.
            values.stream()
                    .filter(MaintenanceState::validName)
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .forEach(normalized::add);
        }
        return Collections.unmodifiableSet(normalized);
    }
}
