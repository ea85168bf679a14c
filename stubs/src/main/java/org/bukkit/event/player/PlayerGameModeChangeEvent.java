/* Stand-in for Bukkit's PlayerGameModeChangeEvent: a player's game mode is about to change. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerGameModeChangeEvent(Player player) {
        super(player);
    }


    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
