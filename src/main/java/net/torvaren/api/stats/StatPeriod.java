/*
 * Names the three time windows a stat is summed over, each with a lowercase id, and resolves a
 * window from an id or one of its synonyms.
 */
package net.torvaren.api.stats;

import java.util.Locale;
import java.util.Optional;

/// The time window a stat is summed over.
///
/// [StatsService#periods()] lists the ones the backend serves and
/// [StatsService#periodId(StatPeriod)] the key it knows them under.
public enum StatPeriod {

    /// Everything a player has ever scored.
    ALL_TIME("alltime"),

    /// The current week.
    WEEKLY("weekly"),

    /// The current month.
    MONTHLY("monthly");

    private final String id;

    StatPeriod(String id) {
        this.id = id;
    }

    /// The id of the period.
    public String id() {
        return id;
    }

    /// The period of one id, case-insensitive, `null` and unknown ids empty.
    ///
    /// Synonyms come along, `all-time`/`all`/`total` mean [#ALL_TIME],
    /// `week` means [#WEEKLY], `month` means [#MONTHLY].
    public static Optional<StatPeriod> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Input is stripped and lowercased first, so " Week " finds WEEKLY. Every id() value is
        // among the accepted names, so byId(p.id()) always returns p.
        return switch (id.strip().toLowerCase(Locale.ROOT)) {
            case "alltime", "all-time", "all", "total" -> Optional.of(ALL_TIME);
            case "weekly", "week" -> Optional.of(WEEKLY);
            case "monthly", "month" -> Optional.of(MONTHLY);
            default -> Optional.empty();
        };
    }

}
