/*
 * Contract for reading and changing clans. The synchronous reads come from a local cache, while
 * lookup, byId, find and list return futures. The default methods build on the cached clanOf
 * together with Clan's own helpers, so they never consult the asynchronous lookups and answer
 * empty or false for a player with no cached clan. Write operations come in two shapes:
 * player-driven ones that return a SocialResult, and clan-id ones whose ClanResult also carries
 * the updated snapshot.
 */
package net.torvaren.api.social;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

/**
 * Clan membership, lookups and operations.
 */
public interface ClanService {

    /** The clan the player is in, from the local cache. */
    Optional<Clan> clanOf(UUID player);

    /** A clan by id, from the local cache. */
    Optional<Clan> clan(UUID clanId);

    /** Looks up the clan of a player. */
    CompletableFuture<Optional<Clan>> lookup(UUID player);

    /** Looks up a clan by id. Empty when it does not exist. */
    CompletableFuture<Optional<Clan>> byId(UUID clanId);

    /** Resolves a clan by name. */
    CompletableFuture<Optional<Clan>> find(String name);

    /** One page of clans. */
    CompletableFuture<ClanPage> list(int page, int size);

    /** The configured right thresholds. */
    ClanRights rights();

    /** The formatted tag of a clan. */
    Component formatTag(Clan clan);

    /** The formatted tag of the player's clan, empty when clanless. */
    default Optional<Component> formattedTag(UUID player) {
        // formatTag is only called when a cached clan is present.
        return clanOf(player).map(this::formatTag);
    }

    /** The player's role in their clan — empty when clanless. */
    default Optional<ClanRole> roleOf(UUID player) {
        // flatMap because Clan.role already returns an Optional; it is empty when the cached clan
        // does not list the player.
        return clanOf(player).flatMap(clan -> clan.role(player));
    }

    /** {@code true} when both players are in the same clan. */
    default boolean together(UUID first, UUID second) {
        // Checks the second player only against the first player's clan, so two clanless players
        // are not together.
        return clanOf(first).map(clan -> clan.contains(second)).orElse(false);
    }

    /**
     * Whether {@code actor} may perform {@code action} on their clan against {@code target}
     * under the configured {@link #rights()}. Players who are not in a clan may do nothing.
     */
    default boolean can(UUID actor, ClanAction action, UUID target) {
        // The target is resolved inside the actor's clan, so a target from another clan has a null
        // role and rank-relative actions are denied; rights() is read on every call.
        return clanOf(actor).map(clan -> clan.can(actor, action, target, rights())).orElse(false);
    }

    /** Founds a clan named {@code name} with the tag {@code tag} for the player. */
    CompletableFuture<SocialResult> create(UUID founder, String name, String tag);

    /** Invites {@code target} to the inviter's clan. */
    CompletableFuture<SocialResult> invite(UUID inviter, UUID target);

    /** Joins the player into clan {@code clanId}. */
    CompletableFuture<SocialResult> join(UUID player, UUID clanId);

    /** Leaves the player's clan. */
    CompletableFuture<SocialResult> leave(UUID player);

    /** Kicks {@code target} out of the actor's clan. */
    CompletableFuture<SocialResult> kick(UUID actor, UUID target);

    /** Promotes {@code target} within the actor's clan. */
    CompletableFuture<SocialResult> promote(UUID actor, UUID target);

    /** Demotes {@code target} within the actor's clan. */
    CompletableFuture<SocialResult> demote(UUID actor, UUID target);

    /** Transfers leadership of the actor's clan to {@code target}. */
    CompletableFuture<SocialResult> transfer(UUID actor, UUID target);

    /** Disbands the actor's clan. */
    CompletableFuture<SocialResult> disband(UUID actor);

    /** Changes the cosmetic tag colour of the actor's clan. */
    CompletableFuture<SocialResult> changeColor(UUID actor, String color);

    /** Changes the entry mode of the actor's clan. */
    CompletableFuture<SocialResult> changeAccess(UUID actor, ClanAccess access);

    /** Sends a line into the player's clan chat. */
    CompletableFuture<SocialResult> chat(UUID player, String message);

    /**
     * Clan operations whose result carries the affected clan snapshot next to the
     * {@link SocialResult}.
     */
    CompletableFuture<ClanResult> createClan(UUID founder, String name, String tag);

    /**
     * Name and tag are changed in one call, which matches ClanRenamedEvent carrying both previous
     * values.
     */
    CompletableFuture<ClanResult> renameClan(UUID actor, String name, String tag);

    CompletableFuture<ClanResult> disbandClan(UUID actor);

    /** Operations by clan id; the result carries the affected clan snapshot. */
    CompletableFuture<ClanResult> addMember(UUID clanId, UUID player, ClanRole role);

    /**
     * Takes a clan id and no actor, so no ClanRules check can be derived from these arguments.
     */
    CompletableFuture<ClanResult> removeMember(UUID clanId, UUID player);

    /**
     * Sets the role directly instead of stepping one rank like promote and demote.
     */
    CompletableFuture<ClanResult> setRole(UUID clanId, UUID player, ClanRole role);

    /**
     * Colour is a plain string here; Clan treats an empty colour as having none.
     */
    CompletableFuture<ClanResult> setColor(UUID clanId, String color);

    /** Sets the entry mode of a clan by id. */
    CompletableFuture<ClanResult> setAccess(UUID clanId, ClanAccess access);

    /**
     * Stores one entry of the clan's data map — see {@link ClanData} for the key format and
     * the value bounds.
     */
    CompletableFuture<ClanResult> setData(UUID clanId, String key, String value);

    /** Broadcasts a message to the player's clan. */
    CompletableFuture<SocialResult> broadcast(UUID player, String message);
}
