/*
 * Registers sidebar providers by priority, reports which one currently drives a player's board,
 * and re-runs that choice on request. Registration returns a Subscription that removes the
 * provider again.
 */
package net.torvaren.core.api;

import java.util.Optional;

import net.torvaren.api.event.Subscription;

import org.bukkit.entity.Player;

/**
 * Public scoreboard-sidebar service exposed by the core.
 */
public interface SidebarService {

    /** The priority used by {@link #register(SidebarProvider)}. */
    int LOBBY_PRIORITY = 0;

    /**
     * Registers a sidebar provider with the given priority.
     *
     * @return a handle to remove the registration
     */
    Subscription register(SidebarProvider provider, int priority);

    /**
     * Registers a sidebar provider at priority {@link #LOBBY_PRIORITY}.
     *
     * @return a handle to remove the registration
     */
    default Subscription register(SidebarProvider provider) {
        // Delegates with LOBBY_PRIORITY, which is 0, so both overloads share one registration
        // path.
        return register(provider, LOBBY_PRIORITY);
    }

    /** Returns the provider currently driving {@code player}'s sidebar, if any. */
    Optional<SidebarProvider> active(Player player);

    /**
     * Re-evaluates which provider owns {@code player}'s board — for when a condition a
     * provider depends on has changed.
     */
    void refresh(Player player);
}
