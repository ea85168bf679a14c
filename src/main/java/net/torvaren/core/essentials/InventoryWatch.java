/*
 * Tracks, per viewer UUID, one inventory opened read-only and cancels clicks and drags aimed at
 * it. InventoryCommand calls open, which replaces any earlier lock. The click and drag handlers
 * consult locked. The lock ends when the viewer closes that same inventory or quits. The map is
 * the only shared state and is keyed by viewer, so one viewer holds at most one lock at a time.
 */
package net.torvaren.core.essentials;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Keeps inventories opened view-only from being edited: clicks and drags in them are cancelled
 * until the viewer closes the inventory or leaves.
 */
@Singleton
public final class InventoryWatch implements Listener {

    /** viewer -&gt; the inventory opened view-only, to be left read-only. */
    private final Map<UUID, Inventory> viewOnly = new ConcurrentHashMap<>();

    public void open(Player viewer, Inventory inventory, boolean editable) {
        // The old lock is dropped first and the new one recorded only after openInventory, so a
        // close event for the view being replaced cannot clear it, and an editable open never
        // inherits a stale lock.
        viewOnly.remove(viewer.getUniqueId());
        viewer.openInventory(inventory);
        if (!editable) {
            viewOnly.put(viewer.getUniqueId(), inventory);
        }
    }

    /**
     * Compares against the top inventory of the view, so while the locked inventory is on top even
     * clicks in the viewer's own lower inventory are cancelled, which also blocks shift-clicking
     * items into it.
     */
    private boolean locked(Player player, Inventory top) {
        Inventory watched = viewOnly.get(player.getUniqueId());
        return watched != null && watched.equals(top);
    }

    /**
     * LOWEST priority cancels the event before other listeners at higher priorities handle it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && locked(player, event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player && locked(player, event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Inventory watched = viewOnly.get(event.getPlayer().getUniqueId());
        // Only closing the locked inventory itself releases the lock; closing some other inventory
        // leaves it in place.
        if (watched != null && watched.equals(event.getInventory())) {
            viewOnly.remove(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A viewer who disconnects mid-inspection must not leave a stale lock behind.
        viewOnly.remove(event.getPlayer().getUniqueId());
    }
}
