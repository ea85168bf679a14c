/*
 * Outcome of a join request: a status plus an optional destination server and an optional place in
 * line. Each factory fills in only the part that fits its status. The constructor turns null
 * Optionals into empty ones, so callers never see a null.
 */
package net.torvaren.api.queue;

import java.util.Objects;
import java.util.Optional;

/**
 * What a join request came back with.
 *
 * @param server   the server the player was sent to, if any.
 * @param position the queue position the player ended up at, if any.
 */
public record QueueResult(QueueStatus status, Optional<String> server, Optional<QueuePosition> position) {

    public QueueResult {
        Objects.requireNonNull(status, "status");
        server = server == null ? Optional.empty() : server;
        position = position == null ? Optional.empty() : position;
    }

    public static QueueResult of(QueueStatus status) {
        return new QueueResult(status, Optional.empty(), Optional.empty());
    }

    public static QueueResult sent(String server) {
        // A null server still yields SENT, only with no server named.
        return new QueueResult(QueueStatus.SENT, Optional.ofNullable(server), Optional.empty());
    }

    public static QueueResult waiting(QueueStatus status, QueuePosition position) {
        return new QueueResult(status, Optional.empty(), Optional.ofNullable(position));
    }

    /** {@code true} when the player was handed a server rather than a place in line. */
    public boolean sent() {
        return status == QueueStatus.SENT;
    }

    /** {@code true} when the player is, one way or another, waiting. */
    public boolean waiting() {
        // True only for QUEUED and ALREADY_QUEUED, as decided by QueueStatus.waiting.
        return status.waiting();
    }
}
