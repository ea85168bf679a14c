/*
 * Reaches the server's name-to-player map by reflection so that renamed players can be found under
 * their new name. locate calls getHandle on the server and searches the returned object's class
 * and its superclasses for the map field. It wraps the map, or null when the map cannot be found,
 * and in that case every later call does nothing. rename moves the player's handle from the old
 * lowercased key to the new one, comparing handles by identity.
 */
package net.torvaren.core.nick;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Keeps Paper's internal name-to-player index in step with renames.
 *
 * <p>{@code /msg} to a nick and {@code Bukkit.getPlayerExact} on it find nothing
 * unless the nick has an entry in that index. The index is the
 * {@code playersByName} map of the server's player list, which has no public API,
 * so it is reached through reflection.
 *
 * <p>{@link #locate} resolves the map once; when it cannot be reached, the index
 * degrades to a no-op and a warning is logged.
 */
final class PlayerNameIndex {

    private static final String FIELD = "playersByName";

    /**
     * Keys are lowercased names and values are player handles. This is null when locate failed,
     * and rename and available check for that.
     */
    private final Map<String, Object> names;

    private PlayerNameIndex(Map<String, Object> names) {
        this.names = names;
    }

    /** Finds the index, degrading to a no-op (plus warning) when it is unreachable. */
    static PlayerNameIndex locate(Server server, Logger logger) {
        try {
            Object playerList = server.getClass().getMethod("getHandle").invoke(server);
            // The field may be declared on a superclass of the runtime type, so the search climbs
            // until it reaches Object's null superclass.
            for (Class<?> type = playerList.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(FIELD);
                    field.setAccessible(true);
                    // If the field holds something other than a Map, the search continues upward
                    // instead of failing.
                    if (field.get(playerList) instanceof Map<?, ?> map) {
                        return new PlayerNameIndex((Map<String, Object>) map);
                    }
                } catch (NoSuchFieldException ignored) {
                    // Not declared on this class; keep looking in the superclass.
                }
            }
        } catch (ReflectiveOperationException | RuntimeException broken) {
            // The cause goes to FINE. The WARNING below is logged for every failure, including the
            // case where no class declared a usable field.
            logger.log(Level.FINE, "Paper's player name index is not reachable", broken);
        }
        logger.warning("Paper's player name index is not reachable: players nicked after "
            + "joining keep their real name for /msg and getPlayerExact until they rejoin");
        return new PlayerNameIndex(null);
    }

    boolean available() {
        return names != null;
    }

    /**
     * Moves the player's entry from the old name to the new one.
     *
     * <p>Only the player's own handle is ever removed: an entry under the old name
     * that belongs to someone else stays. The new name is taken only when it is free
     * or already points at this player.
     */
    void rename(Player player, String previousName, String currentName) {
        // Keys are lowercased, so names that differ only in case share one key and need no move.
        if (names == null || previousName.equalsIgnoreCase(currentName)) {
            return;
        }
        try {
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            String previousKey = previousName.toLowerCase(Locale.ROOT);
            String currentKey = currentName.toLowerCase(Locale.ROOT);
            // Identity comparison: an entry under the old name is removed only if it holds this
            // exact handle.
            if (names.get(previousKey) == handle) {
                names.remove(previousKey);
            }
            Object holder = names.get(currentKey);
            // A new name held by another player's handle is left alone, and this player then has
            // no entry under either name.
            if (holder == null || holder == handle) {
                names.put(currentKey, handle);
            }
        } catch (ReflectiveOperationException | RuntimeException broken) {
            // Unlike locate, a failure here is rethrown as an unchecked exception to the caller.
            throw new IllegalStateException("could not update the player name index", broken);
        }
    }
}
