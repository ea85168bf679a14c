/*
 * A sealed set of four record scopes that decide which spots a handler covers. Server covers
 * everything; Worlds and Groups test the spot's world or group against names normalized by
 * lowered; Matching defers to a predicate. specificity ranks them Server 0, Groups 1, Worlds 2 and
 * Matching 3, so a service comparing scopes can prefer the narrower one.
 */
package net.torvaren.api.joinme;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Which spots a {@link JoinMeHandler} covers.
 *
 * <p>World and group names are compared stripped and lower-cased. When
 * several scopes apply, {@link #specificity()} tells how narrow each one is.
 */
public sealed interface JoinMeScope {

    /** True if a Join-Me at {@code spot} is covered by this scope. */
    boolean covers(JoinMeSpot spot);

    /** The higher the number, the narrower the scope. */
    int specificity();

    /** Every spot on this server. */
    static JoinMeScope server() {
        return Server.INSTANCE;
    }

    /** Spots in these worlds. */
    static JoinMeScope worlds(String... worlds) {
        return worlds(Arrays.asList(worlds));
    }

    /** Spots in these worlds. */
    static JoinMeScope worlds(Collection<String> worlds) {
        // Set.copyOf throws on null names before lowered runs, and blank names are then dropped by
        // lowered.
        return new Worlds(Set.copyOf(worlds));
    }

    /** Spots in these groups. */
    static JoinMeScope groups(String... groups) {
        return new Groups(Set.copyOf(Arrays.asList(groups)));
    }

    /**
     * Spots the predicate accepts — for conditions that are not expressed by
     * worlds or groups.
     */
    static JoinMeScope when(Predicate<JoinMeSpot> test) {
        return new Matching(test);
    }

    /** Covers every spot. */
    record Server() implements JoinMeScope {

        static final Server INSTANCE = new Server();

        @Override
        public boolean covers(JoinMeSpot spot) {
            return true;
        }

        @Override
        public int specificity() {
            return 0;
        }
    }

    /** Covers spots in the given worlds. */
    record Worlds(Set<String> worlds) implements JoinMeScope {

        public Worlds {
            worlds = lowered(worlds);
        }

        @Override
        public boolean covers(JoinMeSpot spot) {
            // Only the spot's world is lower-cased here; the stored names are already stripped and
            // lower-cased, so a world named Nether matches worlds("nether ").
            return worlds.contains(spot.world().toLowerCase(Locale.ROOT));
        }

        @Override
        public int specificity() {
            return 2;
        }
    }

    /** Covers spots whose group is one of the given groups. */
    record Groups(Set<String> groups) implements JoinMeScope {

        public Groups {
            groups = lowered(groups);
        }

        @Override
        public boolean covers(JoinMeSpot spot) {
            return groups.contains(spot.group().toLowerCase(Locale.ROOT));
        }

        @Override
        public int specificity() {
            return 1;
        }
    }

    /** Covers spots the predicate accepts. */
    record Matching(Predicate<JoinMeSpot> test) implements JoinMeScope {

        public Matching {
            Objects.requireNonNull(test, "test");
        }

        @Override
        public boolean covers(JoinMeSpot spot) {
            // Any exception from the predicate propagates to the caller of covers.
            return test.test(spot);
        }

        @Override
        public int specificity() {
            return 3;
        }
    }

    private static Set<String> lowered(Set<String> values) {
        Set<String> r = new LinkedHashSet<>();
        // For example, " Nether ", "NETHER" and " " become the single entry nether: blanks are
        // dropped and case variants merge.
        for (String v : Objects.requireNonNull(values, "values")) {
            if (v != null && !v.isBlank()) {
                r.add(v.strip().toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(r);
    }
}
