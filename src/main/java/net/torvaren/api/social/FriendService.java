/*
 * Asynchronous friendship queries and changes. Only friendIds is implemented, deriving an id set
 * from friends.
 */
package net.torvaren.api.social;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Friendships between players, resolved asynchronously.
 */
public interface FriendService {

    /** {@code true} when both players are friends. */
    CompletableFuture<Boolean> areFriends(UUID player, UUID other);

    /** The player's friendships. */
    CompletableFuture<List<FriendInfo>> friends(UUID player);

    /** The friend ids as an unmodifiable set. */
    default CompletableFuture<Set<UUID>> friendIds(UUID player) {
        // Duplicate entries collapse into one id; toUnmodifiableSet rejects null elements, which
        // FriendInfo already rules out by requiring uuid.
        return friends(player).thenApply(list -> list.stream()
                .map(FriendInfo::uuid)
                .collect(Collectors.toUnmodifiableSet()));
    }

    /** Sends a friend request from the sender to the target. */
    CompletableFuture<SocialResult> sendRequest(UUID sender, UUID target);

    /** Removes the friendship. */
    CompletableFuture<SocialResult> remove(UUID player, UUID friend);
}
