/*
 * Collects the string IDs of the optional systems that Torvaren.systemEnabled checks against; ALL
 * is an immutable list of every known ID.
 */
package net.torvaren.api;

import java.util.List;

/**
 * The IDs of the optional TORVAREN systems.
 */
public final class TorvarenSystems {

    /** Currencies, balances, transactions. */
    public static final String ECONOMY = "economy";

    public static final String LEVELS = "levels";

    /** Global server status. */
    public static final String NETWORK_STATUS = "network-status";

    /** All known system IDs. */
    public static final List<String> ALL = List.of(ECONOMY, LEVELS, NETWORK_STATUS);

    private TorvarenSystems() {
        throw new AssertionError();
    }
}
