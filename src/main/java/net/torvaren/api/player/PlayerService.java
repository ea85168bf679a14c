/*
 * Looks up and presents network players: implementations supply lookup, locale and viewer checks,
 * and the default methods build on them. The snapshot variants of displayName and rank pass the
 * result of revealsRealName to ViewerRules, and findAll starts several find calls and joins them.
 * The social defaults delegate to SocialApi and answer empty, false or an empty set when a social
 * service is missing.
 */
package net.torvaren.api.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanService;
import net.torvaren.api.social.FriendService;
import net.torvaren.api.social.Party;
import net.torvaren.api.social.PartyService;
import net.torvaren.api.social.SocialApi;

/**
 * Access to the players of the network.
 *
 * @see PlayerApi
 */
public interface PlayerService {

    /** Seeing vanished players. */
    String SEE_VANISHED_PERMISSION = "torvaren.vanish.see";

    /** Seeing behind a nick. */
    String REAL_NAME_PERMISSION = "torvaren.nick.realname";

    /** The online snapshot of a player, empty when the player is offline. */
    Optional<NetworkPlayer> online(UUID player);

    /** All players currently online. */
    Collection<NetworkPlayer> onlinePlayers();

    /**
     * True when the player is online right now.
     *
     * @param player the player
     */
    default boolean isOnline(UUID player) {
        // Derived from online(), so an implementation needs only that one lookup.
        return online(player).isPresent();
    }

    /**
     * A player by uuid, offline players included.
     *
     * @param player the player
     */
    CompletableFuture<Optional<NetworkPlayer>> find(UUID player);

    /**
     * Resolves a set of uuids to snapshots, players that are not found drop out.
     *
     * @param players the players
     */
    default CompletableFuture<List<NetworkPlayer>> findAll(Collection<UUID> players) {
        // distinct drops repeated uuids, so each player is fetched once; a null collection throws.
        List<CompletableFuture<Optional<NetworkPlayer>>> lookups = players.stream().distinct()
                .map(this::find).toList();
        // allOf completes only once every lookup has, and if one lookup fails the returned future
        // fails too.
        return CompletableFuture.allOf(lookups.toArray(CompletableFuture[]::new)).thenApply(done -> {
            List<NetworkPlayer> found = new ArrayList<>();
            // join cannot block here because allOf has finished; results keep first-seen input
            // order and skip absent players, so [a, b, a] with b unknown yields [a].
            lookups.forEach(lookup -> lookup.join().ifPresent(found::add));
            return List.copyOf(found);
        });
    }

    /**
     * A player by real name, offline players included.
     *
     * @param realName the real name
     */
    CompletableFuture<Optional<NetworkPlayer>> findByRealName(String realName);

    /**
     * The language of a player.
     *
     * @param player the player
     */
    Locale locale(UUID player);

    /**
     * Whether the viewer may see behind the nick of the target.
     *
     * @param viewer who is looking
     * @param target whose name this is
     */
    boolean revealsRealName(UUID viewer, UUID target);

    /**
     * Whether the viewer may see the target, vanish state factored in.
     *
     * @param viewer who is looking
     * @param target who is looked at
     */
    boolean canSee(UUID viewer, NetworkPlayer target);

    /**
     * The player's display name as the viewer sees it.
     *
     * @param viewer who is looking
     * @param target whose name this is
     */
    String displayName(UUID viewer, UUID target);

    /**
     * Variant of {@link #displayName(UUID, UUID)} for already fetched snapshots.
     *
     * @param viewer who is looking
     * @param target whose name this is
     */
    default String displayName(UUID viewer, NetworkPlayer target) {
        // Passes revealsRealName for the target's uuid to ViewerRules, which picks the name; the
        // snapshot is used as given and not fetched again.
        return ViewerRules.displayName(target, revealsRealName(viewer, target.uuid()));
    }

    /**
     * The rank of the target as the viewer sees it.
     *
     * @param viewer who is looking
     * @param target whose rank this is
     */
    RankDisplay rank(UUID viewer, UUID target);

    /**
     * Variant of {@link #rank(UUID, UUID)} for already fetched snapshots.
     *
     * @param viewer who is looking
     * @param target whose rank this is
     */
    default RankDisplay rank(UUID viewer, NetworkPlayer target) {
        // Same as displayName: revealsRealName decides which rank ViewerRules returns for the
        // snapshot.
        return ViewerRules.rank(target, revealsRealName(viewer, target.uuid()));
    }

    /**
     * The online player a viewer means by a typed name.
     *
     * @param viewer who is looking
     * @param name the name as typed
     */
    Optional<NetworkPlayer> resolveOnline(UUID viewer, String name);

    /**
     * Like {@link #resolveOnline} but may also resolve offline players.
     *
     * @param viewer who is looking
     * @param name the name as typed
     */
    CompletableFuture<Optional<NetworkPlayer>> resolve(UUID viewer, String name);

    /**
     * Names the viewer may see for tab completion.
     *
     * @param viewer who is completing
     * @param prefix typed-so-far prefix
     */
    List<String> suggestions(UUID viewer, String prefix);

    /** The registry for {@linkplain PlayerAttribute player attributes}. */
    PlayerAttributes attributes();

    /** The sources of the {@linkplain RankDisplay presentation rank}. */
    default RankSources ranks() {
        // Defaults to the global RankSources; an implementation may override it.
        return RankSources.global();
    }

    /** The {@linkplain FriendService friends service}, empty when there is none. */
    default Optional<FriendService> friends() {
        return SocialApi.friends();
    }

    /** The {@linkplain PartyService parties service}, empty when there is none. */
    default Optional<PartyService> parties() {
        return SocialApi.parties();
    }

    /** The party of a player, empty when the player is in none or the service is missing. */
    default Optional<Party> party(UUID player) {
        // Empty covers both a missing service and a player who is in no party.
        return parties().flatMap(service -> service.partyOf(player));
    }

    /** The {@linkplain ClanService clans service}, empty when there is none. */
    default Optional<ClanService> clans() {
        return SocialApi.clans();
    }

    /** The clan of a player, empty when the player is in none or the service is missing. */
    default Optional<Clan> clan(UUID player) {
        return clans().flatMap(service -> service.clanOf(player));
    }

    /** Looks up the clan of a player, empty when not in a clan or the service is missing. */
    default CompletableFuture<Optional<Clan>> lookupClan(UUID player) {
        // The raw cast gives the service's future and the fallback one return type; the fallback
        // is already completed, so callers never wait when clans are missing.
        return (CompletableFuture) clans()
                .map(service -> service.lookup(player))
                .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()));
    }

    /** Whether two players are friends, false when the service is missing. */
    default CompletableFuture<Boolean> areFriends(UUID first, UUID second) {
        // Without a friends service this answers an already completed false.
        return (CompletableFuture) friends()
                .map(service -> service.areFriends(first, second))
                .orElseGet(() -> CompletableFuture.completedFuture(false));
    }

    /** The friends of a player, empty when the service is missing. */
    default CompletableFuture<Set<UUID>> friendIds(UUID player) {
        // Without a friends service this answers an already completed empty set.
        return (CompletableFuture) friends()
                .map(service -> service.friendIds(player))
                .orElseGet(() -> CompletableFuture.completedFuture(Set.of()));
    }
}
