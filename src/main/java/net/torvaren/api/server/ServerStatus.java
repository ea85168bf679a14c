/*
 * Snapshot of one server's reachability, load, performance figures and round state, from which
 * full and joinable are derived.
 */
package net.torvaren.api.server;

import java.time.Instant;
import java.util.Objects;

/** Der Stand eines Servers. */
public record ServerStatus(
        String name,
        boolean online,
        int players,
        int maxPlayers,
        long latencyMillis,
        String version,
        boolean torvaren,
        double tps,
        double mspt,
        long usedMemoryMb,
        long maxMemoryMb,
        long uptimeSeconds,
        Instant updatedAt,
        GameState state,
        String stateText) {

    public ServerStatus {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(updatedAt, "updatedAt");
        // A null state becomes UNKNOWN, which GameState.joinable accepts.
        state = state == null ? GameState.UNKNOWN : state;
        stateText = stateText == null ? "" : stateText;
    }

    /** Ob der Server voll ist. */
    public boolean full() {
        // A maxPlayers of zero or less means no limit: 20 players of 20 is full, 20 players of 0
        // is not.
        return online && maxPlayers > 0 && players >= maxPlayers;
    }

    /** Ob ein Spieler den Server jetzt betreten kann. */
    public boolean joinable() {
        // All three must hold: the server is online, has a free slot and is in a joinable game
        // state.
        return online && !full() && state.joinable();
    }

    /** Der Stand eines Servers, der nicht erreichbar ist. */
    public static ServerStatus offline(String name, Instant updatedAt) {
        // Latency is -1 and the other figures are zero; because online is false, such a status is
        // neither full nor joinable.
        return new ServerStatus(name, false, 0, 0, -1, "", false, 0, 0, 0, 0, 0, updatedAt,
                GameState.UNKNOWN, "");
    }
}
