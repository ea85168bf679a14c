/*
 * Static registry that holds one friend, party and clan service in volatile fields. The getters
 * wrap them in Optional, and register and unregister replace all three at once.
 */
package net.torvaren.api.social;

import java.util.Optional;

/**
 * Реестр соц-сервисов; каждый пуст, пока не зарегистрирован.
 */
public final class SocialApi {

	private static volatile FriendService friends;
	private static volatile PartyService parties;
	private static volatile ClanService clans;

	private SocialApi() {
		throw new AssertionError();
	}

	public static Optional<FriendService> friends() {
		return Optional.ofNullable(friends);
	}

	public static Optional<PartyService> parties() {
		return Optional.ofNullable(parties);
	}

	public static Optional<ClanService> clans() {
		return Optional.ofNullable(clans);
	}

	public static void register(FriendService friendService, PartyService partyService) {
		// The two-argument form sets the clan service to null, clearing any clan service
		// registered earlier.
		register(friendService, partyService, null);
	}

	public static void register(FriendService friendService, PartyService partyService, ClanService clanService) {
		friends = friendService;
		parties = partyService;
		clans = clanService;
	}

	public static void unregister() {
		friends = null;
		parties = null;
		clans = null;
	}
}
