/*
 * Pairs a NoticeText with a scope string. The compact constructor normalises the scope to either
 * all or a server: or group: prefix followed by a name that MaintenanceState.validName accepts.
 * The factories build these scope strings, and targetServer and targetGroup parse them back.
 */
package net.torvaren.api.admin;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A message shown to every player of the network, or only of one part of it.
 *
 * @param scope {@link #ALL} for the whole network, {@code server:<name>} for one
 *              server, {@code group:<name>} for one group
 * @param text  the message
 */
public record Broadcast(String scope, NoticeText text) {

    /** The scope addressing every player of the network. */
    public static final String ALL = "all";

    public Broadcast {
        scope = scope(scope);
        Objects.requireNonNull(text, "text");
    }

    /** A broadcast reaching the whole network. */
    public static Broadcast all(NoticeText text) {
        return new Broadcast(ALL, text);
    }

    /** A broadcast reaching one server. */
    public static Broadcast server(String name, NoticeText text) {
        // The name is not checked here; the constructor rejects it if it is empty, contains
        // whitespace or a colon, or exceeds 64 characters.
        return new Broadcast("server:" + name, text);
    }

    /** A broadcast reaching one group of servers. */
    public static Broadcast group(String name, NoticeText text) {
        return new Broadcast("group:" + name, text);
    }

    /** Whether every player is addressed. */
    public boolean everyone() {
        return scope.equals(ALL);
    }

    /** The addressed server, if only one is. */
    public Optional<String> targetServer() {
        return named("server:");
    }

    /** The addressed group, if only one is. */
    public Optional<String> targetGroup() {
        return named("group:");
    }

    private Optional<String> named(String prefix) {
        // The scope is already lowercased, so the returned name is lowercase too; for example,
        // scope server:lobby-1 yields lobby-1 from targetServer and empty from targetGroup.
        return scope.startsWith(prefix) ? Optional.of(scope.substring(prefix.length())) : Optional.empty();
    }

    private static String scope(String value) {
        // A null or blank scope defaults to the whole network; anything else is trimmed and
        // lowercased, so " Server:Lobby " becomes server:lobby.
        String normalized = value == null || value.isBlank() ? ALL : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals(ALL)) {
            return ALL;
        }
        for (String prefix : new String[]{"server:", "group:"}) {
            // Using MaintenanceState.validName gives broadcast names the same grammar as
            // maintenance targets; a bare server: with nothing after it matches no branch and
            // reaches the exception.
            if (normalized.startsWith(prefix) && MaintenanceState.validName(normalized.substring(prefix.length()))) {
                return normalized;
            }
        }
        throw new IllegalArgumentException(
                "scope '" + value + "' must be " + ALL + ", server:<name> or group:<name>");
    }
}
