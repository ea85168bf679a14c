/*
 * Pure static checks that decide how a player appears to a given viewer: whether the real name and
 * rank are revealed, whether a vanished player is visible, and how typed names and tab completion
 * map onto players. Callers pass the viewer's rights as booleans or predicates, and a null viewer
 * UUID stands for the console. resolve and suggestions only offer online players the viewer can
 * see, except that resolve finally falls back to any candidate by real name.
 */
package net.torvaren.api.player;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The pure rules that decide what a given viewer may see.
 *
 * <p>Everything here takes plain data and {@link Predicate}s and touches no platform type.
 */
public final class ViewerRules {

    /** The longest name accepted from player input. */
    public static final int MAX_NAME_LENGTH = 32;

    private ViewerRules() {
        throw new AssertionError(); // static only
    }

    // --- Nicks ----------------------------------------------------------------------------------

    /**
     * May the viewer see {@code target}'s real name and rank?
     *
     * <p>The console and the player themselves always may; everyone else needs the privileged role.
     */
    public static boolean revealsRealName(UUID viewer, UUID target, boolean viewerIsPrivileged) {
        // The null check must come first; otherwise viewer.equals would throw for the console.
        return viewer == null               // console
            || viewer.equals(target)        // their own
            || viewerIsPrivileged;
    }

    /** The name {@code target} is currently displayed under to a viewer with the given reveal right. */
    public static String displayName(NetworkPlayer target, boolean revealed) {
        // Unnicked players show their real name either way; only a nicked player seen without the
        // reveal right is shown under target.nick().
        return revealed || !target.nicked() ? target.realName() : target.nick();
    }

    /** The rank {@code target} is shown with to a viewer with the given reveal right. */
    public static RankDisplay rank(NetworkPlayer target, boolean revealed) {
        return revealed ? target.realRank() : target.rank();
    }

    // --- Vanish ---------------------------------------------------------------------------------

    /**
     * May {@code viewer} see {@code target} at all?
     *
     * @param viewerCanSee whether the viewer holds the "may see vanished players" right.
     */
    public static boolean canSee(UUID viewer, NetworkPlayer target, boolean viewerCanSee) {
        // A target who is not vanished is shown to everyone; a vanished one only to the console,
        // to themselves or to a holder of the right.
        return !target.vanished()
            || viewer == null
            || viewer.equals(target.uuid())
            || viewerCanSee;
    }

    // --- Name resolution from untrusted command input -------------------------------------------

    /**
     * Whether {@code typed} could plausibly be a player name: after trimming, non-empty, at most
     * {@link #MAX_NAME_LENGTH} characters and free of whitespace.
     */
    public static boolean plausibleName(String typed) {
        if (typed == null) return false;
        // Example: "  Steve " trims to "Steve" and passes; "Ste ve" fails on the inner space, and
        // a 33-character name fails the length cap.
        String s = typed.trim();
        if (s.isEmpty() || s.length() > MAX_NAME_LENGTH) return false;
        return s.chars().noneMatch(Character::isWhitespace);
    }

    /**
     * Resolves what {@code typed} refers to from the given candidates. Resolution prefers, in order:
     *
     * <ol>
     *   <li>an online, visible player displaying exactly that name;</li>
     *   <li>an online, visible, nicked player whose <em>real</em> name this is, if the viewer may
     *       reveal them;</li>
     *   <li>any candidate with that real name, answered as an
     *       {@linkplain NetworkPlayer#asOffline() offline} entry when online.</li>
     * </ol>
     *
     * @return the match, or empty when the name is implausible or unknown.
     */
    public static Optional<NetworkPlayer> resolve(
            Collection<NetworkPlayer> candidates,
            String typed,
            Predicate<NetworkPlayer> viewerMayReveal,
            Predicate<NetworkPlayer> viewerCanSee) {

        if (!plausibleName(typed)) return Optional.empty();
        // The same trimming as in plausibleName, so matching uses the name that was checked.
        String name = typed.trim();

        // 1. Something we know under that name, visibly.
        for (NetworkPlayer p : candidates) {
            // Comparison ignores case, so "steve" matches a player shown as "Steve"; the first
            // matching candidate in iteration order wins.
            if (p.online() && viewerCanSee.test(p) && p.shownName().equalsIgnoreCase(name)) {
                return Optional.of(p);
            }
        }

        // 2. That name is the real name some nicked player hides behind.
        for (NetworkPlayer p : candidates) {
            if (p.online() && p.nicked()
                    && viewerCanSee.test(p)
                    && viewerMayReveal.test(p)
                    && p.realName().equalsIgnoreCase(name)) {
                return Optional.of(p);
            }
        }

        // 3. Anyone with that real name, answered as an offline entry.
        for (NetworkPlayer p : candidates) {
            if (p.realName().equalsIgnoreCase(name)) {
                // An online player reaching this step was skipped by both earlier passes, such as
                // a vanished player the viewer cannot see or a nicked player typed by a viewer
                // without the reveal right. So they come back through asOffline rather than as the
                // live entry.
                return Optional.of(p.online() ? p.asOffline() : p);
            }
        }

        return Optional.empty();
    }

    /**
     * Tab-completions for a partial name: online, visible players by their shown name, plus the real
     * names of nicked players the viewer may reveal.
     */
    public static List<String> suggestions(
            Collection<NetworkPlayer> candidates,
            String prefix,
            Predicate<NetworkPlayer> viewerMayReveal,
            Predicate<NetworkPlayer> viewerCanSee) {

        // A null prefix becomes empty and so matches every name.
        String p = prefix == null ? "" : prefix.trim().toLowerCase(java.util.Locale.ROOT);
        // Case-insensitive ordering both sorts the names and drops duplicates that differ only in
        // case, so "Steve" and "steve" yield one suggestion.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        for (NetworkPlayer player : candidates) {
            if (!player.online() || !viewerCanSee.test(player)) continue;
            names.add(player.shownName());
            if (player.nicked() && viewerMayReveal.test(player)) {
                names.add(player.realName());
            }
        }
        return names.stream()
                .filter(n -> !n.isEmpty() && n.toLowerCase(java.util.Locale.ROOT).startsWith(p))
                .toList();
    }
}
