/*
 * Decides which of two stat values ranks higher, either by a strict comparison or as a
 * comparator-style sign. It also resolves an order from an id or one of its synonyms.
 */
package net.torvaren.api.stats;

import java.util.Locale;
import java.util.Optional;

/// Which value of a stat counts as the best, fixed per stat in the
/// [StatDefinition].
public enum StatOrder {

    /// The highest value wins.
    HIGHEST("highest"),

    /// The lowest value wins.
    LOWEST("lowest");

    private final String id;

    StatOrder(String id) {
        this.id = id;
    }

    /// The id of the order.
    public String id() {
        return id;
    }

    /// Whether `candidate` beats `current` under this order.
    public boolean better(long candidate, long current) {
        // The comparison is strict, so a tie is never better: better(5, 5) is false under both
        // orders.
        return this == HIGHEST ? candidate > current : candidate < current;
    }

    /// Compares two values, the best sorts first, `-1` when `first` is better.
    public int compare(long first, long second) {
        // HIGHEST swaps the arguments, so compare(5, 3) gives Long.compare(3, 5) = -1 and 5 sorts
        // first. Under LOWEST it gives 1, and 3 sorts first.
        return this == HIGHEST ? Long.compare(second, first) : Long.compare(first, second);
    }

    /// The order of one id, case-insensitive, `null` and unknown ids empty.
    ///
    /// Synonyms come along, `high`/`desc`/`descending` mean [#HIGHEST],
    /// `low`/`asc`/`ascending` mean [#LOWEST].
    public static Optional<StatOrder> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return switch (id.strip().toLowerCase(Locale.ROOT)) {
            case "highest", "high", "desc", "descending" -> Optional.of(HIGHEST);
            case "lowest", "low", "asc", "ascending" -> Optional.of(LOWEST);
            default -> Optional.empty();
        };
    }

}
