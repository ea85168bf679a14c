package net.torvaren.api.admin;

import java.util.concurrent.CompletableFuture;

/**
 * Network-wide maintenance switches.
 */
public interface MaintenanceService {

    /** The switches as published right now. */
    CompletableFuture<MaintenanceState> state();

    /**
     * Switches the network-wide maintenance.
     *
     * @param enabled whether maintenance is on
     */
    CompletableFuture<Boolean> setNetwork(boolean enabled, String reason);

    /**
     * Switches maintenance for one server.
     */
    CompletableFuture<Boolean> setServer(String server, boolean enabled, String reason);

    /**
     * Switches maintenance for one group of servers.
     */
    CompletableFuture<Boolean> setGroup(String group, boolean enabled, String reason);
}
