/*
 * Holds the 54-slot inventory that the inspector shows and rewrites it in full on each refresh
 * call. Because the view is its own holder, listeners can recognize these inventories by holder
 * type and match one view by identity. The target is stored as an id, so the caller looks up the
 * live owner before each refresh.
 */
package net.torvaren.core.vanish;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The inspection view of a target player: armor and offhand in the top row
 * with a player-head info item on the right, the storage below, then a row
 * of panes marking the selected hotbar slot, and the hotbar in the last row.
 */
public final class LiveInventoryView implements InventoryHolder {

    /**
     * Six rows of nine slots.
     */
    static final int SIZE = 54;
    static final int HELMET = 0;
    static final int CHESTPLATE = 1;
    static final int LEGGINGS = 2;
    static final int BOOTS = 3;
    static final int OFFHAND = 5;
    static final int INFO = 8;
    static final int STORAGE_START = 9;
    static final int SEPARATOR_START = 36;
    static final int HOTBAR_START = 45;

    private final UUID target;
    private final Inventory inventory;

    LiveInventoryView(UUID target, Component title) {
        this.target = target;
        this.inventory = Bukkit.createInventory(this, SIZE, title);
    }

    /** The player whose inventory this view shows. */
    public UUID target() {
        return target;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Copies the target's live contents into the view. */
    void refresh(Player owner, ItemStack info) {
        PlayerInventory source = owner.getInventory();
        ItemStack pane = pane();
        inventory.setItem(HELMET, source.getHelmet());
        inventory.setItem(CHESTPLATE, source.getChestplate());
        inventory.setItem(LEGGINGS, source.getLeggings());
        inventory.setItem(BOOTS, source.getBoots());
        // Panes sit at slots 4, 6 and 7, so the top row reads four armor pieces, pane, offhand,
        // two panes, info.
        inventory.setItem(OFFHAND - 1, pane);
        inventory.setItem(OFFHAND, source.getItemInOffHand());
        inventory.setItem(OFFHAND + 1, pane);
        inventory.setItem(INFO - 1, pane);
        inventory.setItem(INFO, info);
        // Player inventory slots 9 to 35 are the main storage; since STORAGE_START is 9, they land
        // in the same view slot numbers.
        for (int slot = 9; slot < 36; slot++) {
            inventory.setItem(STORAGE_START + slot - 9, source.getItem(slot));
        }
        for (int slot = SEPARATOR_START; slot < HOTBAR_START; slot++) {
            // Separator slot i sits above hotbar slot i: held slot 2 puts the cyan pane at 38,
            // right above the hotbar item at 47.
            inventory.setItem(slot, slot - SEPARATOR_START == source.getHeldItemSlot() ? selected() : pane);
        }
        // Player slots 0 to 8 are the hotbar, placed in the last row.
        for (int hotbar = 0; hotbar < 9; hotbar++) {
            inventory.setItem(HOTBAR_START + hotbar, source.getItem(hotbar));
        }
    }

    private static ItemStack pane() {
        return named(new ItemStack(Material.BLACK_STAINED_GLASS_PANE));
    }

    /** The pane marking the hotbar's selected slot. */
    private static ItemStack selected() {
        return named(new ItemStack(Material.CYAN_STAINED_GLASS_PANE));
    }

    /**
     * A single space as display name hides the default item name on hover.
     */
    private static ItemStack named(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.space());
        item.setItemMeta(meta);
        return item;
    }
}
