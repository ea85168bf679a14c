/* Stand-in for Bukkit's PlayerAdvancementDoneEvent: a player completed an advancement. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * Holds no advancement, unlike Bukkit's getAdvancement.
 */
public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private Component message;

    public PlayerAdvancementDoneEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
}
