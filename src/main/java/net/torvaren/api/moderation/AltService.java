/*
 * Contract for alt lookup: only alts must be implemented, and the two defaults filter its
 * asynchronous result.
 */
package net.torvaren.api.moderation;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Resolver for which accounts belong together.
 */
public interface AltService {

    /**
     * The alts of a player.
     */
    CompletableFuture<List<AltAccount>> alts(UUID player);

    /** The subset of {@link #alts(UUID)} that is currently banned. */
    default CompletableFuture<List<AltAccount>> bannedAlts(UUID player) {
        // Keeps the order that alts returned and yields an unmodifiable list through toList.
        return alts(player).thenApply(found -> found.stream().filter(AltAccount::banned).toList());
    }

    /** Whether {@code second} is among the alts of {@code first}. */
    default CompletableFuture<Boolean> related(UUID first, UUID second) {
        // Only first's list is searched, so swapping the arguments can give a different answer
        // when the two alt lists differ. A null second gives false.
        return alts(first).thenApply(found -> found.stream().anyMatch(account -> account.uuid().equals(second)));
    }
}
