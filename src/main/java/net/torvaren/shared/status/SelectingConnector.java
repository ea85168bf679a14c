/*
 * Implements NetworkConnector by combining the ServerDirectory, live statuses and a proxy-supplied
 * Transport. A named connection is checked against the directory and then handed to the transport.
 * A group connection first chooses a member with ServerSelector from the current statuses, then
 * connects to it. Nothing is cached, so every call sees the directory and statuses as they are at
 * that moment.
 */
package net.torvaren.shared.status;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.server.NetworkConnector;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerStatusService;

/**
 * {@link NetworkConnector} implementation on top of {@link ServerSelector},
 * without a hard dependency on a specific proxy API: the connection is
 * abstracted via a {@link Transport} function.
 *
 * <p>On Velocity the transport would be e.g.
 * {@code (p, srv) -> p.createConnectionRequest(registeredServer).connect()}
 * mapped onto the result.
 */
public final class SelectingConnector implements NetworkConnector {

    private final ServerDirectory directory;
    private final ServerStatusService statuses;
    private final Transport transport;

    /**
     * How the connection is actually established.
     *
     * <p>Functional interface rather than a dependency on the proxy API -
     * the integration provides the lambda.
     */
    @FunctionalInterface
    public interface Transport {
        /**
         * Connects a player to a server.
         *
         * @param player     who
         * @param serverName to which server
         * @return whether the connection succeeded
         */
        CompletableFuture<Boolean> connect(UUID player, String serverName);
    }

    /**
     * @param directory network directory (resolves groups to candidates)
     * @param statuses  live statuses of the servers
     * @param transport actual connection mechanism of the proxy
     */
    public SelectingConnector(
            ServerDirectory directory, ServerStatusService statuses, Transport transport) {
        this.directory = directory;
        this.statuses = statuses;
        this.transport = transport;
    }

    @Override
    public CompletableFuture<Boolean> connect(UUID player, String serverName) {
        // Unknown names complete with false immediately, so the transport is only called for
        // servers the directory lists.
        if (directory.byName(serverName).isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        return transport.connect(player, serverName);
    }

    @Override
    public Optional<NetworkServer> pick(String group) {
        // statuses::status supplies each member's cached status; ServerSelector excludes members
        // that have none.
        return ServerSelector.pick(directory.byGroup(group), statuses::status);
    }

    @Override
    public CompletableFuture<Optional<NetworkServer>> connectToGroup(
            UUID player, String group) {
        Optional<NetworkServer> target = pick(group);
        if (target.isEmpty()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The picked server is returned only when the transport reports success; there is no retry
        // with the next-best member.
        return transport.connect(player, target.get().name())
                .thenApply(connected -> connected ? target : Optional.empty());
    }
}
