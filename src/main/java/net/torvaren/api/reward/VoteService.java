/*
 * Asynchronous access to the configured vote sites, to vote reporting by name or by player id, and
 * to each player's stats, pending votes and the claiming of those votes.
 */
package net.torvaren.api.reward;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Votelisten und die Votes, die von dort kommen. */
public interface VoteService {

    /** Die Listen, die der Betreiber eingetragen hat. */
    CompletableFuture<List<VoteSite>> sites();

    /** Meldet einen Vote. */
    CompletableFuture<Vote> vote(String id, String name);

    /** Meldet einen Vote fuer einen bekannten Spieler. */
    CompletableFuture<Vote> vote(UUID player, String name);

    /** Die Vote Statistik eines Spielers. */
    CompletableFuture<VoteStats> stats(UUID player);

    /** Die Votes des Spielers, die noch nicht eingeloest sind. */
    CompletableFuture<List<Vote>> pending(UUID player);

    /** Loest offene Votes ein, hoechstens {@code limit}. */
    CompletableFuture<List<Vote>> claim(UUID player, String name, int limit);

    /** {@link #claim(UUID, String, int)} ohne Grenze. */
    default CompletableFuture<List<Vote>> claim(UUID player, String name) {
        // Integer.MAX_VALUE serves as the limit, so all pending votes may be claimed in one call.
        return claim(player, name, Integer.MAX_VALUE);
    }
}
