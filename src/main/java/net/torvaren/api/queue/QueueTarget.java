/*
 * Identifies a queue by kind and name, with the name stripped and lowercased so that differently
 * cased spellings denote one target. parse reads the "kind:name" form and id writes it back.
 */
package net.torvaren.api.queue;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * What a player is queueing <em>for</em>: a group or a single server.
 *
 * <p>{@code name} is stripped and lowercased so that {@code Skywars} and {@code skywars} name one
 * queue.
 */
public record QueueTarget(QueueTarget.Kind kind, String name) {

    public QueueTarget {
        Objects.requireNonNull(kind, "kind");
        // A name of only whitespace strips to empty and is refused here, so no target ever has a
        // blank name.
        name = Objects.requireNonNull(name, "name").strip().toLowerCase(java.util.Locale.ROOT);
        if (name.isEmpty()) throw new IllegalArgumentException("a queue target needs a name");
    }

    public static QueueTarget group(String name) {
        return new QueueTarget(Kind.GROUP, name);
    }

    public static QueueTarget server(String name) {
        return new QueueTarget(Kind.SERVER, name);
    }

    /**
     * Parses the reference form {@code "kind:name"}, e.g. {@code "group:skywars"},
     * {@code "server:lobby-1"}.
     */
    public static Optional<QueueTarget> parse(String id) {
        if (id == null) return Optional.empty();
        int separator = id.indexOf(':');
        // Rejects a string with no colon, with the colon first as in ":lobby", or with it last as
        // in "group:". Only the first colon splits, so "server:a:b" gets the name "a:b".
        if (separator <= 0 || separator == id.length() - 1) return Optional.empty();

        String name = id.substring(separator + 1).strip();
        if (name.isEmpty()) return Optional.empty();

        // An unknown kind gives empty; a known one builds the target. For example, "GROUP:
        // Skywars" gives kind GROUP and name "skywars", and id then writes "group:skywars".
        return Kind.byId(id.substring(0, separator)).map(kind -> new QueueTarget(kind, name));
    }

    public boolean isGroup() {
        return kind == Kind.GROUP;
    }

    public boolean isServer() {
        return kind == Kind.SERVER;
    }

    /** The inverse of {@link #parse(String)}. */
    public String id() {
        return kind.id() + ":" + name;
    }

    /** What kind of entity a queue target denotes. */
    public enum Kind {

        /** A group of servers. */
        GROUP,

        /** A single server. */
        SERVER;

        /** The lowercase spelling of this kind. */
        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public static Optional<Kind> byId(String id) {
            if (id == null) return Optional.empty();
            for (Kind kind : values()) {
                // Unlike QueueStatus.byId, this ignores case and surrounding whitespace, so "
                // Server " matches SERVER.
                if (kind.id().equalsIgnoreCase(id.strip())) return Optional.of(kind);
            }
            return Optional.empty();
        }
    }
}
