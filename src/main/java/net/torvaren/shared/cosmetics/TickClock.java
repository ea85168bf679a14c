package net.torvaren.shared.cosmetics;

/**
 * The repeating timer a plugin starts for its cosmetics.
 */
@FunctionalInterface
public interface TickClock {

    /**
     * Starts a timer that runs the action on every tick.
     *
     * @param action What runs.
     * @return How to stop it again.
     */
    Runnable start(Runnable action);
}
