/*
 * Caches which permission nodes each player holds, keyed by UUID, so code off the server's main
 * thread can answer permission checks without calling Bukkit. The cache is filled two ways: has on
 * the main thread writes each live answer into it, and refresh replaces a player's whole set with
 * the tracked nodes.
 */
package net.torvaren.core.permission;

import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Per-player snapshots of permissions that are read off the main thread.
 *
 * <p>On the main thread a permission is read live and the snapshot is updated
 * with the result.  Off the main thread the live value is never read; the
 * answer comes from the snapshot only.</p>
 */
@Singleton
public final class PermissionSnapshots {

    /** Nodes read into the snapshot by {@link #refresh(Player)}. */
    private static final List<String> TRACKED = List.of(
            CorePermissions.CHAT_FORMAT,
            CorePermissions.RANK_ADMIN);

    /**
     * Concurrent map of concurrent sets, because main-thread writes and off-thread reads can
     * overlap.
     */
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    /**
     * On the main thread the permission is read live and the snapshot follows
     * it; elsewhere the snapshot answers, and a missing snapshot means no.
     */
    public boolean has(Player player, String permission) {
        if (Bukkit.isPrimaryThread()) {
            boolean value = player.hasPermission(permission);
            Set<String> snapshot = this.granted.computeIfAbsent(
                    player.getUniqueId(), uuid -> ConcurrentHashMap.newKeySet());
            if (value) {
                snapshot.add(permission);
            } else {
                snapshot.remove(permission);
            }
            return value;
        }
        Set<String> snapshot = this.granted.get(player.getUniqueId());
        // With no snapshot, for instance after forget and before any refresh, every off-thread
        // check answers false.
        return snapshot != null && snapshot.contains(permission);
    }

    /** Re-reads every tracked node and replaces the player's snapshot. */
    public void refresh(Player player) {
        // Building a new set and putting it whole means readers see the old set or the new one,
        // never a half-filled one; nodes added by has outside TRACKED are dropped.
        Set<String> snapshot = ConcurrentHashMap.newKeySet();
        for (String permission : TRACKED) {
            if (player.hasPermission(permission)) {
                snapshot.add(permission);
            }
        }
        this.granted.put(player.getUniqueId(), snapshot);
    }

    public void forget(UUID uuid) {
        this.granted.remove(uuid);
    }
}
