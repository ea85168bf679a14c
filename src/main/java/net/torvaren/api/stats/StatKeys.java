/*
 * Normalises and checks stat keys and game ids against two patterns, and derives game groups and
 * display names from them. Every helper strips and lowercases its input before matching. key and
 * gameId throw IllegalArgumentException wherever valid and validGame would answer false, so the
 * derived helpers all start from the normalised form.
 */
package net.torvaren.api.stats;

import java.util.Locale;
import java.util.regex.Pattern;

/// Validates and names stat keys.
///
/// A key is dot-separated, lowercase ASCII.  The first segment names the game
/// the stat belongs to, [#game(String)].  A key without a dot such as `wins`
/// groups under a game called `general`.
public final class StatKeys {

    /// Lowercase ASCII letters, digits, dots and dashes, up to 64 characters.
    public static final Pattern KEY = Pattern.compile("[a-z0-9][a-z0-9.-]{0,63}");

    /// A single segment of letters, digits and dashes, `sky-rush`.
    public static final Pattern GAME = Pattern.compile("[a-z0-9][a-z0-9-]{0,62}");

    /// The game of keys without a dot.
    public static final String GENERAL = "general";

    /**
     * Throwing here keeps this holder of static helpers from being instantiated, even by
     * reflection.
     */
    private StatKeys() {
        throw new AssertionError();
    }

    /// Whether the key matches the scheme, case and surrounding blanks are
    /// ignored.
    public static boolean valid(String key) {
        // A null key answers false instead of throwing, and " Bruch.Wins " passes.
        return key != null && KEY.matcher(key.strip().toLowerCase(Locale.ROOT)).matches();
    }

    /// The normalised key, lowercase and stripped.
    ///
    /// @throws IllegalArgumentException when it matches no scheme
    public static String key(String key) {
        if (!valid(key)) {
            throw new IllegalArgumentException("'" + key + "' is no stat key, use " + KEY.pattern());
        }
        return key.strip().toLowerCase(Locale.ROOT);
    }

    /// Whether the value is a game id.
    public static boolean validGame(String game) {
        return game != null && GAME.matcher(game.strip().toLowerCase(Locale.ROOT)).matches();
    }

    /// The normalised game id, lowercase and stripped.
    ///
    /// @throws IllegalArgumentException when it matches no scheme
    public static String gameId(String game) {
        if (!validGame(game)) {
            throw new IllegalArgumentException("'" + game + "' is no game id, use " + GAME.pattern());
        }
        return game.strip().toLowerCase(Locale.ROOT);
    }

    /// The game a key belongs to, its first segment, [#GENERAL] for keys
    /// without a dot.
    ///
    /// @throws IllegalArgumentException when the key is malformed
    public static String game(String key) {
        String normalized = key(key);
        int dot = normalized.indexOf('.');
        // The first character can never be a dot, so dot is either -1, for keys like "wins", or at
        // least 1. "bruch.wins" yields "bruch".
        return dot <= 0 ? GENERAL : normalized.substring(0, dot);
    }

    /// The full key of a stat inside a game, `wins` inside `bruch` is
    /// `bruch.wins`, a key already scoped to that game stays as is.
    ///
    /// @throws IllegalArgumentException when either part is malformed
    public static String inGame(String game, String key) {
        String id = gameId(game);
        String normalized = key(key);
        // "wins" in "bruch" belongs to "general", so it becomes "bruch.wins", and "skyrush.wins"
        // in "bruch" becomes "bruch.skyrush.wins". The joined key is checked again, so one over 64
        // characters throws.
        return game(normalized).equals(id) ? normalized : key(id + "." + normalized);
    }

    /// The display name derived from a key, the first segment drops when
    /// there is a dot, words are split at dots and dashes and the first letter
    /// is raised: `bruch.blocks-mined` reads as `Blocks mined`.
    ///
    /// @throws IllegalArgumentException when the key is malformed
    public static String humanize(String key) {
        String normalized = key(key);
        int dot = normalized.indexOf('.');
        // Only the first segment drops, so "bruch.team.top-kills" reads "Team top kills".
        String words = words(dot < 0 ? normalized : normalized.substring(dot + 1));
        // A key ending in its first dot, such as "bruch.", leaves no words and falls back to the
        // key itself.
        return words.isEmpty() ? normalized : words;
    }

    /// The display name derived from a game id, dashes split words and the
    /// first letter is raised, `sky-rush` reads as `Sky rush`.
    public static String gameName(String game) {
        String id = gameId(game);
        String words = words(id);
        return words.isEmpty() ? id : words;
    }

    private static String words(String text) {
        // Dots and dashes become spaces and runs of spaces collapse, so "a--b" reads "A b". Only
        // the first letter is raised.
        String spaced = text.replace('.', ' ').replace('-', ' ').strip().replaceAll(" +", " ");
        if (spaced.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

}
