/*
 * Ranks a group's members by live status. Members with no status or a non-joinable one are
 * dropped. The rest are sorted by state rank, then by player count descending, then by server
 * name, and the first one is returned. Example: WAITING with 8 players loses to STARTING with 2,
 * and of two WAITING servers with 5 players each, the alphabetically smaller name wins.
 */
package net.torvaren.shared.status;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.torvaren.api.server.GameState;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerStatus;

/**
 * Pure selection strategy for "give me a server from a group": among all
 * joinable instances of the group, the one in the best game state wins, and
 * within a state the one with the most players.
 *
 * <p>State ranking:
 *
 * <ol>
 *   <li>{@link GameState#STARTING} - last chance to join</li>
 *   <li>{@link GameState#WAITING}</li>
 *   <li>all other states</li>
 * </ol>
 *
 * <p>Servers that are not joinable ({@code ServerStatus#joinable()} false)
 * or have no known status are filtered out.
 *
 * <p>Stateless function.
 */
public final class ServerSelector {

    private ServerSelector() {
        throw new AssertionError();
    }

    /**
     * Picks the most suitable group instance.
     *
     * @param servers  members of the group; ties in state and players are
     *                 broken by server name
     * @param statuses lookup for a member's live status; a member without a known status is filtered out
     * @return chosen server, or {@link Optional#empty()} if the group contains
     *         no {@linkplain ServerStatus#joinable() joinable} server
     */
    public static Optional<NetworkServer> pick(
            List<NetworkServer> servers,
            Function<String, Optional<ServerStatus>> statuses) {
        // A missing status becomes null in the mapping step, so the next filter drops it along
        // with non-joinable ones.
        return servers.stream()
                .map(server -> new Candidate(server, statuses.apply(server.name()).orElse(null)))
                .filter(candidate -> candidate.status() != null && candidate.status().joinable())
                .sorted(Comparator
                        .comparingInt((Candidate candidate) -> rank(candidate.status().state()))
                        .thenComparing(Comparator
                                .comparingInt((Candidate candidate) -> candidate
                                        .status().players())
                                .reversed())
                        .thenComparing(candidate -> candidate.server().name()))
                .map(Candidate::server)
                .findFirst();
    }

    private static int rank(GameState state) {
        // Lower rank sorts first; the player comparison is reversed so fuller servers come ahead
        // of emptier ones within a rank.
        return switch (state) {
            case STARTING -> 0; // last chance to fill
            case WAITING -> 1;
            // Every other state, such as RUNNING or UNKNOWN, shares this last rank and is then
            // ordered only by players and name.
            default -> 2;
        };
    }

    private record Candidate(NetworkServer server, ServerStatus status) {}
}
