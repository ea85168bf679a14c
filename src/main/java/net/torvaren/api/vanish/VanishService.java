/*
 * Specifies per-player vanish on this server. It offers queries for state, level and who can see
 * whom, plus vanish and reveal, which report whether anything changed. Level nodes are formed by
 * appending a number to the prefix, such as torvaren.vanish.level.2.
 */
package net.torvaren.api.vanish;

import java.util.Set;
import java.util.UUID;

/**
 * Toggles player visibility on the local server, optionally at a level.
 */
public interface VanishService {

    /** Permission required to vanish at all. */
    String PERMISSION_USE = "torvaren.vanish.use";

    /** Permission that lets a viewer see vanished players. */
    String PERMISSION_SEE = "torvaren.vanish.see";

    /** Prefix of the permission granting a vanish stage: {@code torvaren.vanish.level.<n>}. */
    String LEVEL_PERMISSION_PREFIX = "torvaren.vanish.level.";

    /** Whether a player is currently vanished. */
    boolean vanished(UUID player);

    /** @return every vanished player */
    Set<UUID> vanishedPlayers();

    /** @return the player's applied vanish stage */
    int level(UUID player);

    /** @return true when {@code viewer} may see {@code target} */
    boolean canSee(UUID viewer, UUID target);

    /** Vanishes the player. @return true when it changed state */
    boolean vanish(UUID player);

    /** Reveals the player. @return true when it changed state */
    boolean reveal(UUID player);

    /** Toggles the player. @return the new vanished state */
    default boolean toggle(UUID player) {
        if (vanished(player)) {
            reveal(player);
        } else {
            vanish(player);
        }
        // Re-reads the state after the call instead of trusting the branch, so the result is the
        // real state even when vanish or reveal made no change.
        return vanished(player);
    }
}
