/*
 * Wraps another NetworkConnector so that group and server travel goes through a QueueService
 * whenever one is available. travel resolves the queue supplier on every call. A present service's
 * join result is passed on as is, unless it is DISABLED or the join failed. In those cases
 * fallback connects directly and translates the outcome into a QueueResult. connectToGroup maps
 * that QueueResult back to the directory's NetworkServer, while connect and pick delegate
 * unchanged.
 */
package net.torvaren.shared.status;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.torvaren.api.queue.QueueResult;
import net.torvaren.api.queue.QueueService;
import net.torvaren.api.queue.QueueStatus;
import net.torvaren.api.queue.QueueTarget;
import net.torvaren.api.server.NetworkConnector;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;

/**
 * {@link NetworkConnector} decorator routing player travel through the
 * queue.
 *
 * <p>For each travel ({@link #travel}):
 *
 * <ol>
 *   <li>A present {@link QueueService} is asked first and decides the
 *       outcome itself.</li>
 *   <li>If the queue reports {@link QueueStatus#DISABLED}, or the query
 *       fails, the travel skips the queue and goes directly through the
 *       wrapped {@link NetworkConnector}.</li>
 *   <li>Without a queue service the direct connection is made.</li>
 * </ol>
 *
 * <p>Named connections ({@link #connect}) and picks are passed through
 * unchanged.
 */
public final class QueueingConnector implements NetworkConnector {

    private final NetworkConnector direct;
    private final ServerDirectory directory;

    /**
     * The queue provider - an empty {@link Optional} means no queue service is
     * active. It is read anew on every travel.
     */
    private final Supplier<Optional<QueueService>> queue;

    /**
     * Wraps the direct connector and the directory (for the fallback).
     *
     * @param direct    the connector used without queue
     * @param directory resolves server and group names
     * @param queue     the queue provider - empty when no queue service
     *                  is active; read before each travel
     */
    public QueueingConnector(
            NetworkConnector direct, ServerDirectory directory,
            Supplier<Optional<QueueService>> queue) {
        this.direct = direct;
        this.directory = directory;
        // The supplier is stored rather than resolved, so a queue service that appears or
        // disappears later is seen by the next travel.
        this.queue = queue;
    }

    /** Pass-through - an explicitly named connection is not queued. */
    @Override
    public CompletableFuture<Boolean> connect(UUID player, String serverName) {
        return direct.connect(player, serverName);
    }

    /** Pass-through - pure pick. */
    @Override
    public Optional<NetworkServer> pick(String group) {
        return direct.pick(group);
    }

    /**
     * Group travel through the queue.
     *
     * <p>The {@link Optional} is empty unless the player was sent to a server
     * known to the directory; {@link #travel} reports the detailed outcome.
     */
    @Override
    public CompletableFuture<Optional<NetworkServer>> connectToGroup(
            UUID player, String group) {
        // A sent result whose server name is absent or not in the directory also yields empty,
        // even though the player was sent.
        return travel(player, QueueTarget.group(group))
                .thenApply(result -> result.sent()
                        ? result.server().flatMap(directory::byName)
                        : Optional.empty());
    }

    /**
     * Sends a player to a target through the queue.
     *
     * <p>If the queue is disabled or its query fails, the travel goes directly
     * through the wrapped {@link NetworkConnector}.
     *
     * @param player the player to send
     * @param target server or group
     * @return outcome of the travel
     */
    public CompletableFuture<QueueResult> travel(UUID player, QueueTarget target) {
        var service = queue.get();
        if (service.isEmpty()) {
            return fallback(player, target);
        }
        // A failed join future becomes DISABLED, which routes it through the same direct fallback
        // as an explicitly disabled queue. Every other status, rejections included, is returned
        // without a direct attempt.
        return service.get().join(player, target)
                .exceptionally(error -> QueueResult.of(QueueStatus.DISABLED))
                .thenCompose(result -> result.status() == QueueStatus.DISABLED
                        ? fallback(player, target)
                        : CompletableFuture.completedFuture(result));
    }

    /** Connects directly through the wrapped {@link NetworkConnector}, bypassing the queue. */
    private CompletableFuture<QueueResult> fallback(UUID player, QueueTarget target) {
        if (target.isGroup()) {
            // An empty group is reported as UNKNOWN_TARGET without calling the wrapped connector,
            // so NO_SERVER means the group has members but none was chosen or connected.
            if (directory.byGroup(target.name()).isEmpty()) {
                return CompletableFuture.completedFuture(
                        QueueResult.of(QueueStatus.UNKNOWN_TARGET));
            }
            return direct.connectToGroup(player, target.name())
                    .thenApply(server -> server
                            .map(found -> QueueResult.sent(found.name()))
                            .orElseGet(() -> QueueResult.of(QueueStatus.NO_SERVER)));
        }
        // Server targets are resolved through the directory first, and the directory's name is the
        // one connected and reported back.
        Optional<NetworkServer> server = directory.byName(target.name());
        if (server.isEmpty()) {
            return CompletableFuture.completedFuture(
                    QueueResult.of(QueueStatus.UNKNOWN_TARGET));
        }
        // A false result becomes FAILED. A failed future from the wrapped connector is not
        // converted, so it fails the returned future.
        return direct.connect(player, server.get().name())
                .thenApply(connected -> connected
                        ? QueueResult.sent(server.get().name())
                        : QueueResult.of(QueueStatus.FAILED));
    }
}
