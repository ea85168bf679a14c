/*
 * Lets a vanished player open a detached copy of a container instead of the container's own
 * inventory. The constructor clones the contents twice, once for a private snapshot and once for
 * the shown inventory, so edits in the view never reach the snapshot. The unchanged method later
 * compares any inventory against that snapshot slot by slot, and undo hands the player's edits
 * back when the copy is not written.
 */
package net.torvaren.core.vanish;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A copy of a container's inventory for a vanished player, together with a
 * snapshot of the contents at opening so changes can be detected later.
 */
public final class SilentContainer implements InventoryHolder {

    private final Location location;
    private final ItemStack[] snapshot;
    private final Inventory inventory;

    SilentContainer(Location location, Inventory source, Component title) {
        this.location = location;
        this.snapshot = copy(source.getContents());
        this.inventory = Bukkit.createInventory(this, source.getSize(), title);
        this.inventory.setContents(copy(source.getContents()));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Where the copied container is. */
    Location location() {
        return location;
    }

    /** True when the given inventory still equals the snapshot taken on opening. */
    boolean unchanged(Inventory current) {
        ItemStack[] contents = current.getContents();
        if (contents.length != snapshot.length) {
            return false;
        }
        for (int i = 0; i < contents.length; i++) {
            ItemStack before = snapshot[i];
            ItemStack now = contents[i];
            // A null snapshot slot matches a null or empty stack; otherwise ItemStack.equals
            // decides, which is false for a null current stack.
            if (before == null ? now != null && !now.isEmpty() : !before.equals(now)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Undoes the player's edits in the copy: what they put in goes back to them, and what they
     * took out is taken back from their inventory, or from the cursor they still hold it on.
     */
    void undo(Player player) {
        ItemStack[] now = inventory.getContents();
        List<ItemStack> taken = new ArrayList<>();
        for (int i = 0; i < now.length; i++) {
            if (Objects.equals(snapshot[i], now[i])) {
                continue;
            }
            // A changed slot gives back its new stack and takes back its old one; giving first
            // lets a stack that was only split come out even.
            if (now[i] != null) {
                player.getInventory().addItem(now[i]).values()
                        .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
            }
            if (snapshot[i] != null) {
                taken.add(snapshot[i]);
            }
        }
        player.getInventory().removeItem(taken.toArray(ItemStack[]::new)).values().forEach(rest -> {
            ItemStack cursor = player.getItemOnCursor();
            if (cursor.isSimilar(rest)) {
                cursor.setAmount(Math.max(0, cursor.getAmount() - rest.getAmount()));
                player.setItemOnCursor(cursor);
            }
        });
    }

    private static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            // Null slots stay null; cloning keeps later changes to the source stacks out of the
            // copy.
            copy[i] = items[i] == null ? null : items[i].clone();
        }
        return copy;
    }
}
