/* Stand-in for Bukkit's InventoryClickEvent: a player clicked a slot of an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * No getClickedInventory, getSlotType, getAction, setCurrentItem or setCursor, all of which
 * Bukkit's event offers, so a listener here can only read the slot and cancel.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarKey;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() { return rawSlot; }
    /** The slot index inside the clicked inventory. */
    public int getSlot() { return transaction.convertSlot(rawSlot); }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public int getHotbarButton() { return hotbarKey; }
    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : transaction.getItem(rawSlot); }
    public ItemStack getCursor() { return transaction.getPlayer().getItemOnCursor(); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
