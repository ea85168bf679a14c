/*
 * Turns a player's stored stats into paged sheet data. The groups method filters the configured
 * stats, then the stored but unconfigured ones, down to those shown in stats. It buckets them by
 * game id in registered-game order and reorders each bucket by that game's featured index. The
 * sheet method slices those groups into one page, either as whole groups for a games overview or
 * as single stats across group boundaries. The profile method is separate and picks capped profile
 * stats from the configured list, and every returned list is an immutable copy.
 */
package net.torvaren.core.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.torvaren.api.stats.PlayerStats;
import net.torvaren.api.stats.StatDefinition;
import net.torvaren.api.stats.StatGame;

/**
 * The pure layout of the stats sheets: groups a player's known stats by
 * their providing game and pages them either as a per-game overview or as a
 * detailed stat listing. Builds no chat components.
 */
public final class StatsView {

    /** One game's stats, in display order. */
    public record Group(String game, List<StatDefinition> stats) {

        public Group {
            // The group keeps its own copy, so sheet can build groups from subList views without
            // later changes leaking in; the copy also rejects null stats.
            stats = List.copyOf(stats);
        }
    }

    /** Which surface a block of the sheet renders as. */
    public enum Layout {

        STATS, GAMES
    }

    /**
     * One page of the sheet: stat entries grouped by game on a stats page,
     * one group per row on a games page.
     */
    public record Sheet(Layout layout, List<Group> groups, int page, int pages) {

        public Sheet {
            groups = List.copyOf(groups);
        }

        /** The stat keys on this page. */
        public List<String> keys() {
            // Flattens the groups in page order, so keys come out game by game exactly as the page
            // lists them.
            return groups.stream().flatMap(group -> group.stats().stream())
                    .map(StatDefinition::key).toList();
        }
    }

    private StatsView() {
        throw new AssertionError();
    }

    /**
     * Groups the player's known stats by game, sorted by each game's featured
     * order where it has one. With {@code onlyGame} set, only that game's
     * group is returned. {@code configured} keeps its order, stats not
     * configured follow in stored order.
     */
    public static List<Group> groups(PlayerStats stats,
            List<StatDefinition> configured,
            Function<String, StatDefinition> definitions,
            List<StatGame> games, String onlyGame) {
        // Configured stats come first, in configured order, and only when the player has a value
        // and the definition is shown in stats.
        var shown = new ArrayList<StatDefinition>();
        for (var definition : configured) {
            if (definition.inStats() && stats.has(definition.key())) {
                shown.add(definition);
            }
        }
        for (var key : stats.keys()) {
            // A stored key that is configured is skipped here even if the first loop filtered it
            // out, so a configured stat with inStats false never comes back through this path.
            if (configured.stream().noneMatch(config -> config.key().equals(key))) {
                // A definition is needed for every stored key; a null result fails on the inStats
                // call below.
                var definition = definitions.apply(key);
                if (definition.inStats()) {
                    shown.add(definition);
                }
            }
        }
        // registered games come first in their configured order, unknown
        // games follow; games without shown stats are skipped below
        var registry = new HashMap<String, StatGame>();
        var byGame = new LinkedHashMap<String, List<StatDefinition>>();
        // Sorting before insertion fixes the map's iteration order; on duplicate ids the stable
        // sort and putIfAbsent keep the game with the lowest order, or the earlier one on ties.
        for (var game : games.stream().sorted(Comparator.comparingInt(StatGame::order)).toList()) {
            registry.putIfAbsent(game.id(), game);
            byGame.putIfAbsent(game.id(), new ArrayList<>());
        }
        for (var definition : shown) {
            // A stat whose game is not registered opens a new bucket at the end, so unknown games
            // follow all registered ones in the order their first stat was shown.
            byGame.computeIfAbsent(definition.game(), id -> new ArrayList<>()).add(definition);
        }
        var groups = new ArrayList<Group>();
        byGame.forEach((gameId, list) -> {
            // Empty buckets belong to registered games without shown stats. With onlyGame set the
            // result holds at most one group, and an unknown onlyGame gives an empty list.
            if (list.isEmpty() || onlyGame != null && !onlyGame.equals(gameId)) {
                return;
            }
            var game = registry.get(gameId);
            var ordered = new ArrayList<StatDefinition>(list);
            if (game != null && !game.featured().isEmpty()) {
                // List.sort is stable, so stats with equal featured index keep their shown order.
                ordered.sort(Comparator.comparingInt(entry -> game.featuredIndex(entry.key())));
            }
            groups.add(new Group(gameId, ordered));
        });
        return List.copyOf(groups);
    }

    /**
     * One page of the sheet. Without a pinned game and with more than
     * {@code gameListAbove} groups, the groups themselves are paged as a games
     * overview; otherwise the stats of all groups are paged in full, with
     * {@code pageSize} stats per page.
     */
    public static Sheet sheet(List<Group> groups, String onlyGame, int pageSize,
            int gameListAbove, int page) {
        // A page size below one is treated as one, so the ceiling division never divides by zero.
        var size = Math.max(1, pageSize);
        if (onlyGame == null && groups.size() > gameListAbove) {
            // Ceiling division: 7 groups at size 3 give (7 + 2) / 3 = 3 pages, the last holding
            // one group.
            var pages = Math.max(1, (groups.size() + size - 1) / size);
            // Out-of-range page numbers are clamped: page 0 shows page 1, and page 9 of 3 shows
            // page 3.
            var current = Math.clamp(page, 1, pages);
            var from = (current - 1) * size;
            return new Sheet(Layout.GAMES, groups.subList(from, Math.min(groups.size(), from + size)),
                    current, pages);
        }
        // Stats mode pages single stats, so the page count comes from all stats across groups, not
        // from the group count.
        var total = groups.stream().mapToInt(group -> group.stats().size()).sum();
        var pages = Math.max(1, (total + size - 1) / size);
        var current = Math.clamp(page, 1, pages);
        // Example with groups of 4 and 3 stats, size 3 and page 2: skip is 3 and left is 3. The
        // first group yields its last stat, leaving left at 2 and skip at 0. The second group
        // yields its first two stats.
        var skip = (current - 1) * size;
        var left = size;
        var shown = new ArrayList<Group>();
        for (var group : groups) {
            if (left <= 0) {
                break;
            }
            var count = group.stats().size();
            // A group that lies wholly on earlier pages is consumed from skip and not shown.
            if (skip >= count) {
                skip -= count;
                continue;
            }
            var end = Math.min(count, skip + left);
            // A group split across pages shows up on each page under its game with only its slice.
            shown.add(new Group(group.game(), group.stats().subList(skip, end)));
            left -= end - skip;
            skip = 0;
        }
        return new Sheet(Layout.STATS, shown, current, pages);
    }

    /** The configured profile stats the player has, capped at the limit. */
    public static List<StatDefinition> profile(PlayerStats stats,
            List<StatDefinition> configured, int limit) {
        // Only configured stats count, in configured order; a negative limit is treated as zero
        // and gives an empty list.
        return configured.stream().filter(StatDefinition::inProfile)
                .filter(definition -> stats.has(definition.key())).limit(Math.max(0, limit)).toList();
    }
}
