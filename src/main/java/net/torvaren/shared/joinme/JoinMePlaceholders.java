/*
 * Builds the variables for a JoinMe text. values takes a JoinMe snapshot and produces a string
 * baseline. withStatus copies that baseline with live player counts. resolver turns the strings,
 * together with caller-supplied components, into one MiniMessage resolver for a single render.
 * Strings the JoinMe carries itself are layered under the computed fields, and clock supplies the
 * shared time format.
 */
package net.torvaren.shared.joinme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.joinme.JoinMe;

/**
 * Template variables for JoinMe texts.
 *
 * <p>A JoinMe carries raw values, inserted as unparsed text, and formatted values
 * ({@code group}, {@code server_display}, {@code state}), which are supplied as components.</p>
 */
public final class JoinMePlaceholders {

    public static final String PLAYERS = "players";
    public static final String MAX_PLAYERS = "max_players";
    public static final String WORLD_PLAYERS = "world_players";

    /** Variables that are formatted components rather than inserted raw text. */
    public static final Set<String> RICH = Set.of(
            "group", "server_display", "state");

    /**
     * These are the keys that values always writes itself. A JoinMe placeholder with one of these
     * names, or with a RICH name, is dropped, so it can never shadow a computed value or a
     * formatted component.
     */
    private static final Set<String> FIXED = Set.of(
            "creator", "id", "server", "group_id", "world", "joins", "max_joins",
            "joins_left", "time", "seconds");

    private JoinMePlaceholders() {
        throw new AssertionError();
    }

    /**
     * Creates the values derived from the JoinMe itself. Its own placeholders are added first
     * but cannot override the fixed creator, lifecycle, or time fields.
     */
    public static Map<String, String> values(JoinMe joinMe, boolean revealed, long nowMillis) {
        Map<String, String> values = new LinkedHashMap<>();
        // The JoinMe's own entries are copied first. That lets them supply players, max_players,
        // world_players, map and mode, which are only defaulted further down with putIfAbsent.
        joinMe.placeholders().forEach((key, value) -> {
            if (!FIXED.contains(key) && !RICH.contains(key)) values.put(key, value);
        });
        values.put("creator", joinMe.name(revealed));
        values.put("id", joinMe.id());
        values.put("server", joinMe.server());
        values.put("group_id", joinMe.group());
        values.put("world", joinMe.world());
        values.put("joins", Integer.toString(joinMe.joins()));
        values.put("max_joins",
                joinMe.maxJoins() > 0 ? Integer.toString(joinMe.maxJoins()) : "-");
        values.put("joins_left",
                joinMe.joinsLeft() < 0 ? "-" : Integer.toString(joinMe.joinsLeft()));
        long remaining = joinMe.remainingMillis(nowMillis);
        values.put("time", clock(remaining));
        // Rounds up to whole seconds: 1500 ms left gives 2, and exactly 1000 ms gives 1.
        values.put("seconds", Long.toString((remaining + 999L) / 1000L));
        values.putIfAbsent(PLAYERS, "?");
        values.putIfAbsent(MAX_PLAYERS, "?");
        // Without a world count, fall back to the player count.
        values.putIfAbsent(WORLD_PLAYERS, values.get(PLAYERS));
        // When the world name is empty, map falls back to the server name.
        values.putIfAbsent("map", joinMe.world().isEmpty() ? joinMe.server() : joinMe.world());
        values.putIfAbsent("mode", "");
        return values;
    }

    /** Returns a status-specific copy of a baseline produced by {@link #values}. */
    public static Map<String, String> withStatus(
            Map<String, String> values, int players, int maxPlayers) {
        // The copy leaves the caller's baseline untouched, so one baseline can serve several
        // status updates. A maxPlayers of zero is ignored, so the baseline keeps its value.
        Map<String, String> updated = new LinkedHashMap<>(values);
        // Negative player counts keep the baseline; zero is a valid count.
        if (players >= 0) updated.put(PLAYERS, Integer.toString(players));
        if (maxPlayers > 0) updated.put(MAX_PLAYERS, Integer.toString(maxPlayers));
        return updated;
    }

    /**
     * Produces a per-render resolver. String variables are inserted unparsed so they cannot
     * become MiniMessage; variables also present in {@code rich} are supplied as components.
     */
    public static TagResolver resolver(Map<String, String> values, Map<String, Component> rich) {
        List<TagResolver> resolvers = new ArrayList<>();
        values.forEach((key, value) -> {
            // A key that is also in rich is skipped here, so the component wins and the name is
            // never registered twice. Unparsed insertion keeps tags inside a value, for example in
            // a player-supplied placeholder, as literal text.
            if (!rich.containsKey(key)) resolvers.add(Placeholder.unparsed(key, value));
        });
        rich.forEach((key, value) -> resolvers.add(Placeholder.component(key, value)));
        return TagResolver.resolver(resolvers);
    }

    /** Formats as {@code m:ss}, or {@code h:mm:ss} once at least an hour remains. */
    public static String clock(long remainingMillis) {
        // Partial seconds round up and negative remainders count as zero. For example, 59,001 ms
        // gives 60 s and prints 1:00, while 3,725,000 ms gives 3725 s and prints 1:02:05.
        long seconds = Math.max(0L, (remainingMillis + 999L) / 1_000L);
        long hours = seconds / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long remainder = seconds % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder)
                : String.format(Locale.ROOT, "%d:%02d", minutes, remainder);
    }
}
