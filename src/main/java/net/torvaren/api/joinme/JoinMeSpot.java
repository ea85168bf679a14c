/*
 * Holds one advertised join-me spot as an immutable record. Its compact constructor replaces
 * missing values, so the two matching helpers can compare without null checks. The group is stored
 * lower-cased, and both world and group are compared ignoring case.
 */
package net.torvaren.api.joinme;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.server.GameState;

/**
 * A spot another player advertised through join-me.
 *
 * @param creator who advertised the spot, by UUID
 * @param server  the server it is on, empty when unknown
 * @param group   its server group, lower-cased, empty when unknown
 * @param world   the world the spot is in, empty when unknown
 * @param state   the game state, {@code UNKNOWN} when none was given
 */
public record JoinMeSpot(UUID creator, String server, String group, String world, GameState state) {

    public JoinMeSpot {
        Objects.requireNonNull(creator, "creator");
        server = server == null ? "" : server;
        // Lower-casing with the root locale keeps the stored group the same on every system
        // locale.
        group = group == null ? "" : group.toLowerCase(Locale.ROOT);
        world = world == null ? "" : world;
        state = state == null ? GameState.UNKNOWN : state;
    }

    /** Whether the spot lies in the named world, compared ignoring case. */
    public boolean inWorld(String name) {
        // A null name yields false rather than throwing. An empty name matches a spot whose world
        // is unknown, because an unknown world is stored as empty.
        return name != null && world.equalsIgnoreCase(name);
    }

    /** Whether the spot belongs to the named server group, compared ignoring case. */
    public boolean inGroup(String name) {
        return name != null && group.equalsIgnoreCase(name);
    }
}
