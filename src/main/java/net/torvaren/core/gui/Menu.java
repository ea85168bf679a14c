/*
 * A chest menu: a title, a number of rows and one button per slot. The menu is the holder of its
 * own inventory, so MenuService tells its menus from any other inventory by holder type, and a
 * subclass lets a caller tell one kind of menu from another. button puts the button's item into
 * the inventory at once, so a later button in the same slot replaces an earlier one.
 */
package net.torvaren.core.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A chest inventory of rows of nine slots, each slot holding at most one {@link MenuButton}. */
public class Menu implements InventoryHolder {

    private final Inventory inventory;
    private final MenuButton[] buttons;

    public Menu(Component title, int rows) {
        this.buttons = new MenuButton[rows * 9];
        this.inventory = Bukkit.createInventory(this, buttons.length, title);
    }

    /** The number of slots, nine per row. */
    public int size() {
        return buttons.length;
    }

    /** Puts a button into the slot, replacing whatever was there. */
    public void button(int slot, MenuButton button) {
        buttons[slot] = button;
        inventory.setItem(slot, button.item());
    }

    /** The button in the slot, or null for an empty slot. */
    MenuButton button(int slot) {
        return buttons[slot];
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
