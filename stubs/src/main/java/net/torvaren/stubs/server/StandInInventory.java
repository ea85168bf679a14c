/* Part of the stand-in Paper server: an Inventory of numbered slots, with its holder, title and viewers. */
package net.torvaren.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryType type;
    private final Component title;
    private InventoryHolder holder;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    StandInInventory(int size, InventoryType type, Component title, InventoryHolder holder) {
        this.slots = new ItemStack[size];
        this.type = type;
        this.title = title;
        this.holder = holder;
    }

    void holder(InventoryHolder holder) { this.holder = holder; }

    @Override public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.isEmpty() ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) { slots[index] = item == null || item.isEmpty() ? null : item.clone(); }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) copy[i] = getItem(i);
        return copy;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public ItemStack[] getStorageContents() { return getContents(); }

    protected int storageSize() { return slots.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        return each(items, item -> {
            int amount = item.getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack here = slots[i];
                if (here != null && here.isSimilar(item) && here.getAmount() < here.getMaxStackSize()) {
                    int moved = Math.min(amount, here.getMaxStackSize() - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (slots[i] == null || slots[i].isEmpty()) {
                    ItemStack put = item.clone();
                    int moved = Math.min(amount, item.getMaxStackSize());
                    put.setAmount(moved);
                    slots[i] = put;
                    amount -= moved;
                }
            }
            return amount;
        });
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        return each(items, item -> {
            int amount = item.getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack here = slots[i];
                if (here != null && here.isSimilar(item)) {
                    int taken = Math.min(amount, here.getAmount());
                    here.setAmount(here.getAmount() - taken);
                    if (here.isEmpty()) slots[i] = null;
                    amount -= taken;
                }
            }
            return amount;
        });
    }

    /** Runs move on each non-empty stack; the amounts it leaves over are returned by argument index. */
    private static HashMap<Integer, ItemStack> each(ItemStack[] items, ToIntFunction<ItemStack> move) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            // Null or empty stacks are skipped silently and never appear in the leftovers, whereas
            // Bukkit's addItem and removeItem reject a null stack with an
            // IllegalArgumentException.
            if (item == null || item.isEmpty()) continue;
            int amount = move.applyAsInt(item);
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(index, rest);
            }
        }
        return left;
    }

    @Override public boolean isEmpty() { return Arrays.stream(slots).allMatch(s -> s == null || s.isEmpty()); }
    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public void clear(int index) { slots[index] = null; }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * The useSnapshot argument is ignored and the same holder always comes back; Paper uses it to
     * choose whether a block holder is a snapshot of the block state.
     */
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryType getType() { return type; }
    @Override public Component title() { return title; }

    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
