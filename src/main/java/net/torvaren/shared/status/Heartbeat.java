package net.torvaren.shared.status;

/**
 * A server's self-reported status heartbeat.
 *
 * <p>A server publishes these on the {@code torvaren:heartbeat} channel, and
 * every subscriber aggregates them into a {@code ServerStatus}.
 *
 * <p>Being a record, it is serialised to and from JSON with Gson.
 *
 * @param serverId      logical server name (matches a {@code NetworkServer})
 * @param players       players currently online
 * @param maxPlayers    slot limit
 * @param tps           rolling server TPS
 * @param mspt          rolling ms per tick
 * @param usedMemoryMb  megabytes of heap in use
 * @param maxMemoryMb   megabytes of heap available
 * @param uptimeSeconds seconds since the server was enabled
 * @param version       server/game version string
 * @param sentAt        unix millis the heartbeat was produced
 * @param state         the game server's self-reported {@code GameState} name
 *                      ({@code GameState.name()}), e.g. {@code "RUNNING"};
 *                      heartbeats without a state fall back to MOTD detection.
 * @param stateText     the game server's self-reported free state text
 */
public record Heartbeat(
    String serverId,
    int players,
    int maxPlayers,
    double tps,
    double mspt,
    long usedMemoryMb,
    long maxMemoryMb,
    long uptimeSeconds,
    String version,
    long sentAt,
    String state,
    String stateText) {}
