/*
 * Pairs a Leaderboard with a private copy of every candidate's value, so a player's position can
 * be answered whether or not they are on the board. Listed players get their entry rank from a map
 * built once at construction. Everyone else gets a rank from TopList.rank over the values, pushed
 * behind the board unless shared is set. A listed-only snapshot carries no values and answers only
 * for listed players.
 */
package net.torvaren.shared.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.torvaren.api.stats.Leaderboard;
import net.torvaren.api.stats.LeaderboardEntry;
import net.torvaren.api.stats.StatOrder;

/**
 * A leaderboard plus the values behind it, used to look up a player's
 * position.
 *
 * <p>The values are copied at construction, so later changes to the
 * source array do not leak in.
 */
public final class StatSnapshot {

    private final Leaderboard board;
    /**
     * Copy of the constructor argument; empty for a listed-only snapshot.
     */
    private final long[] values;
    private final StatOrder order;
    /**
     * When false, a computed rank may not land on a board position.
     */
    private final boolean shared;
    /**
     * Immutable map from player to board rank, built from board.entries at construction.
     */
    private final Map<UUID, Integer> positions;

    private final boolean listedOnly;

    /**
     * Builds a snapshot; the positions of listed players are read off
     * the board's entry ranks.
     *
     * @param board  the ranked players.
     * @param values the values of all candidate players.
     * @param order  the sort order.
     * @param shared whether a rank computed from the values may fall
     *               inside the board.
     */
    public StatSnapshot(Leaderboard board, long[] values, StatOrder order, boolean shared) {
        this(board, values, order, shared, false);
    }

    private StatSnapshot(Leaderboard board, long[] values, StatOrder order,
                         boolean shared, boolean listedOnly) {
        this.listedOnly = listedOnly;
        this.board = board;
        this.values = values.clone();
        this.order = order;
        this.shared = shared;
        // When a player appears twice, the later entry's rank wins; Map.copyOf rejects a null
        // player.
        Map<UUID, Integer> ranks = new HashMap<>();
        for (LeaderboardEntry entry : board.entries()) {
            ranks.put(entry.player(), entry.rank());
        }
        this.positions = Map.copyOf(ranks);
    }

    /**
     * A snapshot that knows only who is listed, not the values; rank
     * lookups answer from the entries alone.
     *
     * @param board the listed entries.
     * @return the listed-only snapshot.
     */
    public static StatSnapshot listed(Leaderboard board) {
        // Values are empty, so players() answers 0; the HIGHEST order and the false shared flag
        // are never used, because rank returns before reaching them.
        return new StatSnapshot(board, new long[0], StatOrder.HIGHEST, false, true);
    }

    /**
     * Whether this snapshot was built via {@link #listed}.
     *
     * @return {@code true} for a listed-only snapshot.
     */
    public boolean listedOnly() {
        return this.listedOnly;
    }

    /**
     * The ranked leaderboard this snapshot reflects.
     *
     * @return the leaderboard.
     */
    public Leaderboard board() {
        return this.board;
    }

    /**
     * The number of values behind the leaderboard.
     *
     * @return the candidate count.
     */
    public int players() {
        return this.values.length;
    }

    /**
     * The 1-based position of a player. A listed player gets the board's
     * rank; otherwise the rank is computed from the given value, unless
     * this snapshot is listed-only.
     *
     * @param player the player.
     * @param value  the player's value, or {@code null} when unknown.
     * @return the position, or empty when it cannot be determined.
     */
    public OptionalInt rank(UUID player, Long value) {
        // A listed rank takes precedence over any given value; the map comes from Map.copyOf, so a
        // null player throws here.
        Integer listed = this.positions.get(player);
        if (listed != null) {
            return OptionalInt.of(listed);
        }
        if (value == null || this.listedOnly) {
            return OptionalInt.empty();
        }
        // The computed rank depends on this snapshot's value copy and order, not on the board
        // entries.
        int rank = TopList.rank(this.values, value, this.order);
        // An unlisted player cannot take a place on the board unless the
        // values are shared, so it ranks behind every listed entry.
        if (!this.shared && rank <= this.board.entries().size()) {
            // With shared false and a board of 10 entries, a computed rank of 4 becomes 11.
            rank = this.board.entries().size() + 1;
        }
        return OptionalInt.of(rank);
    }
}
