/*
 * Unchecked exception carrying a message; QueueCalls.refused looks for it to report a queue join
 * as disabled.
 */
package net.torvaren.shared.network;

/**
 * A failure reported by the remote side of a proxy link call.
 */
public final class RemoteCallException extends RuntimeException {

    public RemoteCallException(String message) {
        super(message);
    }
}
