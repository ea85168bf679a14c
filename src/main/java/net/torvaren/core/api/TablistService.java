/*
 * Registers tab-list contributors by priority and re-sends the tab data on request. Each
 * registration returns a Subscription whose cancel removes that contributor.
 */
package net.torvaren.core.api;

import net.torvaren.api.event.Subscription;

/**
 * Public tab-list and name-tag service exposed by the core.
 *
 * @see TablistContributor
 */
public interface TablistService {

    /**
     * Registers a tab-list contributor.
     *
     * @param contributor the contributor to register
     * @param priority the contributor's priority
     * @return a handle to {@linkplain Subscription#cancel() remove} the contributor
     */
    Subscription register(TablistContributor contributor, int priority);

    /**
     * Registers a tab-list contributor at priority {@code 0}.
     *
     * @param contributor the contributor to register
     * @return a handle to {@linkplain Subscription#cancel() remove} the contributor
     * @see #register(TablistContributor, int)
     */
    default Subscription register(TablistContributor contributor) {
        // Delegates at priority 0, so both overloads share one registration path.
        return register(contributor, 0);
    }

    /** Re-sends the tab-list data. */
    void refresh();
}
