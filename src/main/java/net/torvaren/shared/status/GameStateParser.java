/*
 * Derives a GameState from server MOTD text in two ways. parseMotd first checks for the explicit
 * torvaren:STATE:TEXT form. Only a MOTD without that prefix falls back to parse, which scans the
 * lowercased text for keywords from an ordered state-to-keyword map. motd builds the prefixed form
 * that parseMotd reads back, so the two must agree on MOTD_PREFIX and the single colon separator.
 * All methods are static, and the only state is the unmodifiable default mapping.
 */
package net.torvaren.shared.status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.torvaren.api.server.GameState;

/**
 * Interprets which phase of its match a minigame server is in from two
 * signals in its MOTD:
 *
 * <ol>
 *   <li>An unambiguous <b>prefix in the MOTD</b> ({@code torvaren:STATE}).</li>
 *   <li>A <b>keyword heuristic</b> over free MOTDs.</li>
 * </ol>
 *
 * <p>Recognised MOTD prefix: {@code torvaren:&lt;STATE&gt;:&lt;TEXT&gt;}, where
 * {@code &lt;STATE&gt;} is a {@link GameState} name (upper- or lowercase).
 */
public final class GameStateParser {

    /** States and their typical MOTD keywords (German/English), in priority order. */
    public static final Map<GameState, List<String>> DEFAULT_MAPPING = defaults();
    public static final String MOTD_PREFIX = "torvaren:";

    private GameStateParser() {
        throw new AssertionError();
    }

    /**
     * Guesses the state from a (free) MOTD via keywords. The first state in the
     * mapping's iteration order with a matching keyword wins.
     */
    public static GameState parse(String motd, Map<GameState, List<String>> mapping) {
        // Null, empty and whitespace-only MOTDs yield UNKNOWN before any keyword is checked.
        if (motd == null || motd.isBlank()) {
            return GameState.UNKNOWN;
        }
        String lower = motd.toLowerCase(Locale.ROOT);
        for (Map.Entry<GameState, List<String>> entry : mapping.entrySet()) {
            for (String keyword : entry.getValue()) {
                // Both sides are lowercased with Locale.ROOT, so this is a case-insensitive
                // substring test; blank keywords are skipped because they would match any text.
                if (!keyword.isBlank() && lower.contains(keyword.toLowerCase(Locale.ROOT))) {
                    return entry.getKey();
                }
            }
        }
        return GameState.UNKNOWN;
    }

    /**
     * Parses a MOTD: prefers the unambiguous {@code torvaren:STATE:TEXT}
     * prefix, otherwise falls back to the keyword heuristic.
     *
     * @return the parse result with state and free text
     */
    public static Parsed parseMotd(String rawMotd) {
        if (rawMotd == null) {
            return new Parsed(GameState.UNKNOWN, "");
        }
        String motd = rawMotd.strip();
        if (motd.startsWith(MOTD_PREFIX)) {
            String body = motd.substring(MOTD_PREFIX.length());
            // Only the first colon after the prefix splits, so the text may itself contain colons:
            // "torvaren:running:Map: Arena" gives RUNNING with text "Map: Arena". Without any
            // colon the whole body is the state name and the text is empty.
            int sep = body.indexOf(':');
            String stateName = sep < 0 ? body : body.substring(0, sep);
            String text = sep < 0 ? "" : body.substring(sep + 1);
            try {
                return new Parsed(GameState.valueOf(stateName.toUpperCase(Locale.ROOT)), text);
            } catch (IllegalArgumentException e) {
                // An unrecognised state name keeps its text and does not fall back to the keyword
                // heuristic.
                return new Parsed(GameState.UNKNOWN, text);
            }
        }
        // Results from the heuristic never carry free text.
        return new Parsed(parse(motd, DEFAULT_MAPPING), "");
    }

    /**
     * Builds a {@code torvaren:STATE:TEXT} MOTD so that servers can announce
     * their state unambiguously.
     */
    public static String motd(GameState state, String text) {
        return MOTD_PREFIX + state.name() + ":" + (text == null ? "" : text);
    }

    private static Map<GameState, List<String>> defaults() {
        Map<GameState, List<String>> map = new LinkedHashMap<>();
        // Insertion order is the priority order that parse relies on: a MOTD containing both
        // "restarting" and "waiting" resolves to RESTARTING because that entry is checked first.
        map.put(GameState.RESTARTING, List.of("restarting", "neustart", "resetting"));
        map.put(GameState.ENDING, List.of("ending", "ended", "finished", "endphase", "beendet"));
        map.put(GameState.STARTING, List.of("starting", "countdown", "startet"));
        map.put(GameState.RUNNING, List.of("ingame", "in-game", "in game", "playing", "running", "l\u00e4uft"));
        map.put(GameState.WAITING, List.of("waiting", "wartet", "warten"));
        return Collections.unmodifiableMap(map);
    }

    /** Result of a MOTD parse. */
    public record Parsed(GameState state, String text) {}
}
