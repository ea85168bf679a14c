/*
 * Contract for group operations. Lookups return Party snapshots, and each change returns a future
 * that completes with a SocialResult, so a refusal is a result value rather than an exception.
 */
package net.torvaren.api.social;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Группы игроков.
 *
 * <p>Настройки группы меняются через {@link #changeSettings}.
 */
public interface PartyService {

	Optional<Party> partyOf(UUID player);

	Optional<Party> party(UUID player);

	/** Асинхронный поиск группы. */
	CompletableFuture<Optional<Party>> lookup(UUID player);

	/** Состоят ли два игрока в одной группе. */
	default boolean together(UUID first, UUID second) {
		// False when the first player has no group; it only checks whether the second player
		// belongs to the first player's group.
		return partyOf(first).map(party -> party.contains(second)).orElse(false);
	}

	default Optional<PartyRole> roleOf(UUID player) {
		// Empty when the player has no group, or when the group snapshot does not list them as a
		// member.
		return partyOf(player).flatMap(party -> party.role(player));
	}

	CompletableFuture<SocialResult> invite(UUID inviter, UUID target);

	CompletableFuture<SocialResult> join(UUID player, UUID partyId);

	CompletableFuture<SocialResult> leave(UUID player);

	CompletableFuture<SocialResult> kick(UUID actor, UUID target);

	CompletableFuture<SocialResult> promote(UUID actor, UUID target);

	CompletableFuture<SocialResult> demote(UUID actor, UUID target);

	CompletableFuture<SocialResult> transfer(UUID actor, UUID target);

	CompletableFuture<SocialResult> disband(UUID actor);

	CompletableFuture<SocialResult> warp(UUID actor);

	CompletableFuture<SocialResult> changeSettings(UUID actor, PartySettings settings);
}
