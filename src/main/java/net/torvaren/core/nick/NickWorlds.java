/*
 * Decides per world name whether nicking is allowed. The configured names are normalised once in
 * the compact constructor, and allows normalises each queried world the same way before checking
 * membership against the mode. A disabled record or a null world always allows nicking.
 */
package net.torvaren.core.nick;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Which worlds accept nicking.
 *
 * <p>Both modes are plain lists matched case-insensitively against the player's
 * world name: {@link Mode#WHITELIST} allows nicking in exactly the listed worlds,
 * {@link Mode#BLACKLIST} forbids it there.
 *
 * <p>Overworld, nether and the end count as one world when {@code linkDimensions}
 * is set: a listing of {@code survival} covers {@code survival_nether} and
 * {@code survival_the_end} too.
 */
public record NickWorlds(boolean enabled, Mode mode, Set<String> worlds, boolean linkDimensions) {

    /** Whether the world list allows or forbids nicking in the listed worlds. */
    public enum Mode {

        /** Nicking is allowed in exactly the listed worlds. */
        WHITELIST,
        /** Nicking is allowed everywhere except the listed worlds. */
        BLACKLIST;

        /** Unknown values fall back to the restrictive mode, so a typo never opens all worlds. */
        public static Mode parse(String value) {
            // null, blank and any text other than "blacklist", ignoring case and surrounding
            // spaces, all give WHITELIST. For example, " Blacklist " gives BLACKLIST and
            // "blaclist" gives WHITELIST.
            return "blacklist".equalsIgnoreCase(value == null ? "" : value.trim())
                ? BLACKLIST : WHITELIST;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Dimension suffixes folded into one world when {@link #linkDimensions} is set. */
    private static final List<String> DIMENSION_SUFFIXES = List.of("_nether", "_the_end");

    /** The default: configured off, so nicking works everywhere. */
    public static final NickWorlds OFF = new NickWorlds(false, Mode.WHITELIST, Set.of(), true);

    /**
     * Normalising with the same linkDimensions that allows uses keeps stored and queried names
     * comparable. The result replaces the given set with an unmodifiable one.
     */
    public NickWorlds {
        Set<String> normalised = worlds.stream()
            .map(world -> normalize(world, linkDimensions))
            .collect(Collectors.toUnmodifiableSet());
        worlds = normalised;
    }

    /** Whether nicking is possible in {@code world} (vacuously {@code true} while disabled). */
    public boolean allows(String world) {
        if (!enabled || world == null) {
            return true;
        }
        boolean listed = worlds.contains(normalize(world, linkDimensions));
        // Parses as (mode == WHITELIST) == listed. A whitelist allows a listed world and refuses
        // others. A blacklist refuses a listed world and allows others.
        return mode == Mode.WHITELIST == listed;
    }

    /** Lowercase, and fold the dimension suffixes when the dimensions are linked. */
    static String normalize(String world, boolean linkDimensions) {
        String lower = world.trim().toLowerCase(Locale.ROOT);
        if (!linkDimensions) {
            return lower;
        }
        for (String suffix : DIMENSION_SUFFIXES) {
            // Only the first matching suffix is removed, once: "survival_the_end" becomes
            // "survival". The length check keeps a name that is only a suffix, so "_nether" stays
            // "_nether" and does not become empty.
            if (lower.endsWith(suffix) && lower.length() > suffix.length()) {
                return lower.substring(0, lower.length() - suffix.length());
            }
        }
        return lower;
    }
}
