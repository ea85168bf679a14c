/*
 * A static holder for the single JoinMeService: a platform registers it, callers fetch it as an
 * Optional, and unregister clears it. The field is volatile, so a service registered on one thread
 * is visible to lookups on other threads without locking.
 */
package net.torvaren.api.joinme;

import java.util.Optional;

/**
 * Entry point for Join-Me.
 *
 * <pre>{@code
 * JoinMeApi.service().ifPresent(jm -> {
 *     jm.registerHandler(this::handle);
 *     jm.create(player.getUniqueId()).thenAccept(result -> {
 *         if (result.success()) {
 *             player.sendMessage("Spot is up: " + result.joinMe().orElseThrow().id());
 *         }
 *     });
 * });
 * }</pre>
 */
public final class JoinMeApi {

    private static volatile JoinMeService service;

    private JoinMeApi() {
        // Thrown so the class cannot be instantiated, even reflectively.
        throw new AssertionError();
    }

    /**
     * The Join-Me service for this platform — empty until
     * {@link #register(JoinMeService) registered}.
     */
    public static Optional<JoinMeService> service() {
        return Optional.ofNullable(service);
    }

    /** Registers the service, replacing any previous one. */
    public static void register(JoinMeService joinMe) {
        JoinMeApi.service = joinMe;
    }

    /** Removes the registered service. */
    public static void unregister() {
        service = null;
    }
}
