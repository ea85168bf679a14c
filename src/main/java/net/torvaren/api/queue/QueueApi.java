/*
 * Holds the one registered QueueService in a volatile static field so every thread sees the latest
 * registration; register replaces any earlier service, and unregister or register(null) leaves
 * service() empty.
 */
package net.torvaren.api.queue;

import java.util.Optional;

/**
 * Static access to the registered {@link QueueService}.
 */
public final class QueueApi {

    /** The permission node that bypasses the queue. */
    public static final String BYPASS_PERMISSION = "torvaren.queue.bypass";

    private static volatile QueueService service;

    private QueueApi() {
        throw new AssertionError();
    }

    /** The queue backend, once one has registered. */
    public static Optional<QueueService> service() {
        return Optional.ofNullable(service);
    }

    // --- Registration -----------------------------------------------------------------------

    public static void register(QueueService queue) {
        service = queue;
    }

    public static void unregister() {
        service = null;
    }
}
