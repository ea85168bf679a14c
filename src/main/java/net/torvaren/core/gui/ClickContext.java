/*
 * What a button's action is told about the click that triggered it: who clicked and how.
 */
package net.torvaren.core.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * A click on a menu button.
 *
 * @param player    the player who clicked
 * @param clickType the kind of click, for example {@link ClickType#RIGHT}
 */
public record ClickContext(Player player, ClickType clickType) {}
