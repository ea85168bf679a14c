/*
 * Asynchronous contract for queue backends: every call returns a CompletableFuture, so callers
 * chain on the result rather than block. A player joins a group or server target and may hold
 * places in several queues at once, which positions returns as a list. Administration pauses,
 * resumes or clears a queue. The gate methods move the head of a queue on and report whether a
 * server may be joined.
 */
package net.torvaren.api.queue;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Joins players and parties to group and server queues, and reads them back.
 */
public interface QueueService {

    /** Joins {@code player} to {@code target}. */
    CompletableFuture<QueueResult> join(UUID player, QueueTarget target);

    /** Leaves every queue the player is in. */
    CompletableFuture<Boolean> leave(UUID player);

    /** Leaves just {@code target}. */
    CompletableFuture<Boolean> leave(UUID player, QueueTarget target);

    /** Every place the player holds. */
    CompletableFuture<List<QueuePosition>> positions(UUID player);

    /** The first of the player's positions, if any. */
    default CompletableFuture<Optional<QueuePosition>> position(UUID player) {
        // Takes whichever position the implementation lists first; an empty list gives an empty
        // Optional.
        return positions(player).thenApply(found -> found.stream().findFirst());
    }

    /** How many entries are waiting in {@code target}; 0 when the queue is unknown. */
    default CompletableFuture<Integer> size(QueueTarget target) {
        // An unknown queue comes back from queue as an empty Optional, which maps to 0 rather than
        // to a failure.
        return queue(target).thenApply(info -> info.map(QueueInfo::size).orElse(0));
    }

    /** Every queue. */
    CompletableFuture<List<QueueInfo>> queues();

    /** One queue, with its entries, if it exists. */
    CompletableFuture<Optional<QueueInfo>> queue(QueueTarget target);

    // --- Administration ----------------------------------------------------------------------

    /** Pauses the queue. */
    CompletableFuture<Boolean> pause(QueueTarget target, String actor);

    /** Resumes the queue. */
    CompletableFuture<Boolean> resume(QueueTarget target, String actor);

    /** Empties the queue. Returns how many were removed. */
    CompletableFuture<Integer> clear(QueueTarget target);

    // --- The gate ----------------------------------------------------------------------------

    /** Sends the first player — or party — in the queue. */
    CompletableFuture<Optional<UUID>> sendNext(QueueTarget target);

    /** Whether a player may be sent to {@code server} right now. */
    CompletableFuture<Boolean> joinable(String server, boolean noQueueActive);

    /** Servers that are currently closed for joining. */
    CompletableFuture<Set<String>> closedServers();
}
