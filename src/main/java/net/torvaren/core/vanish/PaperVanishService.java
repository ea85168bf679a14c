/*
 * Adapts the internal vanish service to the public API by player id. Vanished status and levels
 * are read from stored vanish state first, with a fallback to the live player. The canSee method
 * applies VanishRules using the viewer's permission and level. Vanish and reveal resolve the
 * player through online, which demands the main thread and yields false for an offline player.
 */
package net.torvaren.core.vanish;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.UUID;

import net.torvaren.api.vanish.VanishChangedEvent;
import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.entity.Player;

/**
 * The API vanish service backed by the local vanish state: reports vanished
 * players and levels, checks visibility with the vanish rules, and vanishes
 * or reveals online players on the main thread.
 */
@Singleton
public final class PaperVanishService implements net.torvaren.api.vanish.VanishService {

    private final TorvarenCorePlugin plugin;
    private final VanishService vanish;

    @Inject
    public PaperVanishService(TorvarenCorePlugin plugin, VanishService vanish) {
        this.plugin = plugin;
        this.vanish = vanish;
    }

    @Override
    public boolean vanished(UUID player) {
        return player != null && vanish.vanished(player);
    }

    @Override
    public Set<UUID> vanishedPlayers() {
        return vanish.vanishedIds();
    }

    @Override
    public int level(UUID player) {
        Integer vanished = vanish.vanishedLevel(player);
        if (vanished != null) {
            // A stored vanish level takes precedence over the player's current level.
            return vanished;
        }
        Player local = plugin.getServer().getPlayer(player);
        // players not on this server have level zero
        return local == null ? 0 : VanishService.level(local);
    }

    @Override
    public boolean canSee(UUID viewer, UUID target) {
        Integer vanished = vanish.vanishedLevel(target);
        if (vanished == null) {
            return true;
        }
        // without a viewer, no vanished player is visible
        if (viewer == null) {
            return false;
        }
        // a player always sees themselves
        if (viewer.equals(target)) {
            return true;
        }
        Player local = plugin.getServer().getPlayer(viewer);
        // An offline viewer never sees a vanished target.
        return local != null && VanishRules.canSee(false, vanished,
                local.hasPermission("torvaren.vanish.see"), VanishService.level(local));
    }

    @Override
    public boolean vanish(UUID player) {
        Player target = online(player);
        return target != null && vanish.vanish(target, VanishChangedEvent.Cause.PLUGIN);
    }

    @Override
    public boolean reveal(UUID player) {
        Player target = online(player);
        return target != null && vanish.reveal(target, VanishChangedEvent.Cause.PLUGIN);
    }

    private Player online(UUID player) {
        // Throws instead of scheduling, so a wrong-thread caller fails at once; a null id is
        // checked only after the thread check.
        if (!plugin.getServer().isPrimaryThread()) {
            throw new IllegalStateException("vanish and reveal must be called on the main thread");
        }
        return player == null ? null : plugin.getServer().getPlayer(player);
    }
}
