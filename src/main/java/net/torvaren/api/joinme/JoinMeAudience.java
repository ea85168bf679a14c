/*
 * An immutable audience value whose compact constructor normalizes its inputs: a null scope means
 * NETWORK, group names are stripped, lower-cased and deduplicated, and null circles are dropped.
 * The factories build GROUPS audiences, and only replaces the circle fence while keeping scope and
 * groups. covers checks the scope axis alone; circle membership is exposed through circles and
 * social for the caller to test.
 */
package net.torvaren.api.joinme;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Who may see a Join-Me spot and who may join it — as a self-contained value.
 * Two independent axes:
 *
 * <ul>
 *   <li><b>Scope</b> — the network, or a set of groups.</li>
 *   <li><b>Circles</b> — when non-empty, only members of the named circles
 *       may join.</li>
 * </ul>
 *
 * <p>Group names are stored stripped and lower-cased; scopes and circles have
 * stable ids, see {@link Scope#id()} and {@link Circle#id()}.
 *
 * @param scope   Network-wide or restricted to groups.
 * @param groups  Allowed groups (only for {@link Scope#GROUPS}).
 * @param circles Allowed circles; empty = no circle fence.
 */
public record JoinMeAudience(Scope scope, Set<String> groups, Set<Circle> circles) {

    /** Where a spot may be seen. */
    public enum Scope {

        /** Any server. */
        NETWORK,

        /** Only servers of the named groups. */
        GROUPS;

        /** The stable id. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Scope> byId(String id) {
            // Lookup strips the input and ignores case, so " Groups " finds GROUPS, while null is
            // compared as an empty string and matches nothing.
            for (Scope s : values()) if (s.id().equalsIgnoreCase(id == null ? "" : id.strip())) {
                return Optional.of(s);
            }
            return Optional.empty();
        }
    }

    /** A circle of players around the creator. */
    public enum Circle {
        /** The creator's friends. */
        FRIENDS,
        /** Members of the creator's party. */
        PARTY,
        /** Members of the creator's clan. */
        CLAN;

        /** The stable id. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Circle> byId(String id) {
            for (Circle c : values()) if (c.id().equalsIgnoreCase(id == null ? "" : id.strip())) {
                return Optional.of(c);
            }
            return Optional.empty();
        }
    }

    /** The unrestricted audience. */
    public static final JoinMeAudience NETWORK = new JoinMeAudience(Scope.NETWORK, Set.of(), Set.of());

    public JoinMeAudience {
        scope = scope == null ? Scope.NETWORK : scope;
        Set<String> low = new LinkedHashSet<>();
        for (String group : groups == null ? Set.<String>of() : groups) {
            // For example, the groups " BedWars ", "bedwars" and "" collapse to the single entry
            // bedwars: blanks are skipped and case variants merge.
            if (group != null && !group.isBlank()) low.add(group.strip().toLowerCase(Locale.ROOT));
        }
        // Set.copyOf makes the stored sets unmodifiable; the groups are kept even under NETWORK
        // scope, where covers ignores them.
        groups = Set.copyOf(low);

        Set<Circle> cs = EnumSet.noneOf(Circle.class);
        for (Circle c : circles == null ? Set.<Circle>of() : circles) if (c != null) cs.add(c);
        circles = Set.copyOf(cs);
    }

    /** The unrestricted audience. */
    public static JoinMeAudience network() {
        return NETWORK;
    }

    /** An audience restricted to the named groups. */
    public static JoinMeAudience groups(String... groups) {
        return groups(Arrays.asList(groups));
    }

    /** An audience restricted to the given groups. */
    public static JoinMeAudience groups(Collection<String> groups) {
        // Set.copyOf throws on a null element, so null names fail here before the constructor
        // could drop them.
        return new JoinMeAudience(Scope.GROUPS, Set.copyOf(Objects.requireNonNull(groups, "groups")), Set.of());
    }

    /** Sets the circle fence: only the named circles may join. */
    public JoinMeAudience only(Circle... only) {
        // Set.of throws on null or duplicate circles, so each circle must be passed once; a call
        // with no arguments clears the fence.
        return new JoinMeAudience(scope, groups, Set.of(only));
    }

    /** Sets the circle fence. */
    public JoinMeAudience only(Collection<Circle> only) {
        return new JoinMeAudience(scope, groups, Set.copyOf(only));
    }

    /** True if a circle fence is set. */
    public boolean social() {
        return !circles.isEmpty();
    }

    /** True if a spot of the given group may be seen at all (scope check only). */
    public boolean covers(String group) {
        // Only the argument is lower-cased, which matches how groups are stored: with
        // groups("BedWars"), covers("BEDWARS") is true; under NETWORK any group, even null, is
        // covered.
        return scope == Scope.NETWORK || (group != null && groups.contains(group.toLowerCase(Locale.ROOT)));
    }
}
