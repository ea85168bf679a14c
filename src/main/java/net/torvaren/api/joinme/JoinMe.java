/*
 * An immutable snapshot record whose compact constructor normalizes every optional field, so
 * readers never see null strings, a null state or audience, negative counts, or a mutable
 * placeholder map. The query methods derive availability from two independent limits: time through
 * expiresAt, and joins through maxJoins with joins. open combines both. The with methods rebuild
 * through the constructor, so each copy is normalized again, and spot projects the location fields
 * into a JoinMeSpot.
 */
package net.torvaren.api.joinme;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.server.GameState;

/**
 * A snapshot of one running Join-Me: where the creator is, how it can be
 * entered, who it is meant for, and how long the spot stays available.
 *
 * <p>A value, not a handle: everything an arrival needs travels with it. The
 * placeholders in particular are already resolved.
 *
 * @param id           Unique id of this broadcast.
 * @param creator      The creator of the spot.
 * @param creatorName  The creator's real name; empty if unknown.
 * @param shownName    The name displayed to others (may differ while nicked);
 *                     falls back to the real name if blank.
 * @param server       The server the spot is on.
 * @param group        The creator's group; empty if none.
 * @param world        The creator's world; empty if none is reported.
 * @param state        The game state of the spot.
 * @param handler      The id of the handler this Join-Me is bound to; empty if none.
 * @param placeholders Resolved placeholders in a stable order.
 * @param audience     Who may see and join it.
 * @param maxJoins     Maximum number of joins; {@code 0} = unlimited.
 * @param joins        Joins so far.
 * @param createdAt    Creation time in epoch milliseconds.
 * @param expiresAt    Expiry time in epoch milliseconds.
 */
public record JoinMe(String id, UUID creator, String creatorName, String shownName, String server,
                     String group, String world, GameState state, String handler,
                     Map<String, String> placeholders, JoinMeAudience audience, int maxJoins,
                     int joins, long createdAt, long expiresAt) {

    public JoinMe {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(creator, "creator");
        // creatorName is normalized before shownName on purpose, because the shownName fallback
        // reads it; a null creatorName with a blank shownName therefore yields an empty string for
        // both rather than null.
        creatorName = creatorName == null ? "" : creatorName;
        shownName = shownName == null || shownName.isBlank() ? creatorName : shownName;
        server = server == null ? "" : server;
        group = group == null ? "" : group;
        world = world == null ? "" : world;
        state = state == null ? GameState.UNKNOWN : state;
        handler = handler == null ? "" : handler;
        // Copy while skipping entries with a null key or value.
        var copy = new LinkedHashMap<String, String>();
        // The copy keeps the caller's iteration order and detaches the record from later changes
        // to the caller's map; a null map yields an empty one.
        if (placeholders != null) {
            placeholders.forEach((k, v) -> {
                if (k != null && v != null) copy.put(k, v);
            });
        }
        placeholders = Collections.unmodifiableMap(copy);
        audience = audience == null ? JoinMeAudience.NETWORK : audience;
        // Negative limits and counts are clamped to 0, so a negative maxJoins means unlimited
        // rather than an error.
        maxJoins = Math.max(0, maxJoins);
        joins = Math.max(0, joins);
    }

    /** The spot this Join-Me points at. */
    public JoinMeSpot spot() {
        return new JoinMeSpot(creator, server, group, world, state);
    }

    /** True once the lifetime is up. */
    public boolean expired(long now) {
        // The boundary is inclusive: with expiresAt 10_000, now 10_000 already counts as expired.
        return now >= expiresAt;
    }

    /** True once the maximum number of joins is reached. */
    public boolean usedUp() {
        // A maxJoins of 0 never uses up; with maxJoins 3, joins 3 is used up and joins 2 is not.
        return maxJoins > 0 && joins >= maxJoins;
    }

    /** True while the spot can still be joined. */
    public boolean open(long now) {
        return !expired(now) && !usedUp();
    }

    /** Milliseconds remaining until expiry; {@code 0} if already expired. */
    public long remainingMillis(long now) {
        // With expiresAt 10_000, now 7_500 gives 2_500; at now 12_000 the negative difference is
        // clamped to 0.
        return Math.max(0L, expiresAt - now);
    }

    /** Joins left until the limit; {@code -1} for unlimited. */
    public int joinsLeft() {
        // maxJoins 5 with joins 2 gives 3; joins can exceed maxJoins through withJoins, so the
        // difference is floored at 0.
        return maxJoins <= 0 ? -1 : Math.max(0, maxJoins - joins);
    }

    /** True if a handler is bound to this Join-Me. */
    public boolean handled() {
        return !handler.isEmpty();
    }

    /** True if the creator shows a different name than their real one. */
    public boolean nicked() {
        // Because the constructor falls back to creatorName for a blank shownName, this is false
        // unless a distinct non-blank name was supplied; a null creatorName with shown name Bob
        // counts as nicked.
        return !shownName.equals(creatorName);
    }

    /** The name to display: the shown name, or the real one with {@code reveal}. */
    public String name(boolean reveal) {
        return reveal ? creatorName : shownName;
    }

    /** A resolved placeholder by name; empty if absent. */
    public Optional<String> placeholder(String name) {
        return Optional.ofNullable(placeholders.get(name));
    }

    /** A copy with the join count set. */
    public JoinMe withJoins(int joins) {
        // Going through the constructor re-applies normalization, so a negative count becomes 0
        // and the placeholder map is copied again.
        return new JoinMe(id, creator, creatorName, shownName, server, group, world, state,
                handler, placeholders, audience, maxJoins, joins, createdAt, expiresAt);
    }

    /** A copy with an updated world. */
    public JoinMe withWorld(String world) {
        // A null world becomes an empty string via the constructor.
        return new JoinMe(id, creator, creatorName, shownName, server, group, world, state,
                handler, placeholders, audience, maxJoins, joins, createdAt, expiresAt);
    }
}
