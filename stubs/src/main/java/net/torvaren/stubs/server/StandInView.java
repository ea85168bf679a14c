/* Part of the stand-in Paper server: an InventoryView, a top inventory over the player's own; raw slots count the top first (the own crafting view puts the armor at 5-8 and the off hand at 45, as Paper does). */
package net.torvaren.stubs.server;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandInView implements InventoryView {
    private final StandInPlayer player;
    private final Inventory top;
    private final Component title;

    StandInView(StandInPlayer player, Inventory top, Component title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public Component title() { return title; }
    /** A player's own view (CRAFTING) also shows the armor (raw 5-8, helmet first) and the off hand (45). */
    private boolean own() { return top.getType() == InventoryType.CRAFTING; }

    @Override public int countSlots() { return top.getSize() + 36 + (own() ? 5 : 0); }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** Top slots as they are; below, the 27 storage rows (9-35) come first, then the hotbar (0-8). */
    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        if (own() && rawSlot < 9) return 44 - rawSlot;
        if (own() && rawSlot == 45) return 40;
        int bottom = rawSlot - top.getSize() - (own() ? 4 : 0);
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    @Override public void close() { player.closeInventory(); }
}
