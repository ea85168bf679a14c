/* Stand-in for Bukkit's InventoryDragEvent: a player drags an item across slots of an open view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Only the old cursor; Bukkit also gives dragged slots and new items.
 */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack oldCursor;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor) {
        super(view);
        this.oldCursor = oldCursor;
    }

    public ItemStack getOldCursor() { return oldCursor; }
    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
