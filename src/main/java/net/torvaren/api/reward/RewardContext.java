/*
 * Describes one custom reward payout, with its source, player and streak, as passed to
 * RewardHandler.give.
 */
package net.torvaren.api.reward;

import java.util.Objects;
import java.util.UUID;

/**
 * Wofuer und fuer wen eine eigene Belohnung vergeben wird.
 *
 * @param source die Quelle, etwa {@code daily} oder {@code vote}.
 * @param player der Spieler, der sie kassiert.
 * @param name  sein Name, leer, wenn keiner da ist.
 * @param streak der Stand in der Quelle, etwa die Serie.
 * @param detail ein freier Zusatz, leer, wenn keiner da ist.
 */
public record RewardContext(String source, UUID player, String name, int streak, String detail) {

    /** Belohnungen aus dem {@link net.torvaren.api.reward.DailyRewardService}. */
    public static final String DAILY = "daily";

    /** Belohnungen aus den {@link net.torvaren.api.reward.VoteService}. */
    public static final String VOTE = "vote";

    /**
     * source and player are required; a missing name or detail becomes an empty string, so
     * handlers need no null checks. streak is taken as given.
     */
    public RewardContext {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(player, "player");
        name = name == null ? "" : name;
        detail = detail == null ? "" : detail;
    }
}
