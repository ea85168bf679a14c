/*
 * Carries one vanish state change through the TorvarenEvent bus as an immutable record. The
 * compact constructor checks the references and normalizes the level.
 */
package net.torvaren.api.vanish;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player's vanish state changed, whether it came from a command, the staff mode,
 * a join, or a plugin.
 *
 * @param player    the player whose visibility changed
 * @param vanished  the new vanish state
 * @param level     the applied vanish stage (0 when not vanished)
 * @param cause     what drove the change
 */
public record VanishChangedEvent(UUID player, boolean vanished, int level, Cause cause)
        implements TorvarenEvent {

    /** What drove a vanish state change. */
    public enum Cause {
        /** The player vanished themselves through a command. */
        COMMAND,
        /** The change came from the staff mode toggling. */
        STAFF_MODE,
        /** The player joined. */
        JOIN,
        /** A plugin changed visibility through the API. */
        PLUGIN
    }

    /**
     * @throws NullPointerException when {@code player} or {@code cause} is null
     */
    public VanishChangedEvent {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(cause, "cause");
        // Keeps level consistent with the flag: vanished with level 0 or -2 becomes 1, vanished
        // with 3 stays 3, and any level becomes 0 when not vanished.
        level = vanished ? Math.max(1, level) : 0;
    }
}
