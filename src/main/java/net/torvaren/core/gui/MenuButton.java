/*
 * One slot of a Menu: the item shown and what a click on it does. display gives a button that
 * does nothing, and of gives one whose action needs only the clicking player.
 */
package net.torvaren.core.gui;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An item in a menu slot with its click action.
 *
 * @param item   the item shown in the slot
 * @param action run on a click, or null for an item that is only shown
 */
public record MenuButton(ItemStack item, Consumer<ClickContext> action) {

    /** An item that is only shown; a click on it does nothing. */
    public static MenuButton display(ItemStack item) {
        return new MenuButton(item, null);
    }

    /** An item whose click runs the action with the clicking player. */
    public static MenuButton of(ItemStack item, Consumer<Player> action) {
        return new MenuButton(item, context -> action.accept(context.player()));
    }
}
