/*
 * Keeps an in-memory map from player UUID to the name of the server they came from. The map is
 * filled by arrived and cleared by onQuit. previousServer reads it and treats an empty entry as no
 * origin, and whenKnown defers that read by WAIT_TICKS on the server scheduler. The map is a
 * ConcurrentHashMap, so writes and reads from different threads need no extra locking.
 */
package net.torvaren.core.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Remembers which server each player came from.
 *
 * <p>In memory, keyed by UUID, removed on quit.
 */
@Singleton
public final class ArrivalTracker implements Listener {

    /** Delay before the recorded origin is read back. */
    private static final long WAIT_TICKS = 15L;

    private final TorvarenCorePlugin plugin;
    private final Map<UUID, String> origins = new ConcurrentHashMap<>();

    @Inject
    public ArrivalTracker(TorvarenCorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Records where the player came from. A null origin is stored as an empty string, which reads
     * back as no previous server.
     */
    public void arrived(UUID player, String from) {
        // The empty string stands in for null because ConcurrentHashMap rejects null values;
        // previousServer filters it back out.
        origins.put(player, from == null ? "" : from);
    }

    /** The server the player came from, absent if none was recorded. */
    public Optional<String> previousServer(Player player) {
        // ofNullable covers a player with no entry, and the filter turns an entry recorded from a
        // null origin into empty as well.
        return Optional.ofNullable(origins.get(player.getUniqueId())).filter(from -> !from.isEmpty());
    }

    /**
     * Runs the action a few ticks later with the player's previous server. Skips the player if
     * they are no longer online.
     */
    public void whenKnown(Player player, Consumer<Optional<String>> action) {
        // The player is checked again when the task runs 15 ticks later, because they may have
        // quit in the meantime and onQuit has then already removed their entry.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                action.accept(previousServer(player));
            }
        }, WAIT_TICKS);
    }

    /**
     * MONITOR priority runs this after the other quit listeners, so they can still read the
     * player's origin.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        origins.remove(event.getPlayer().getUniqueId());
    }
}
