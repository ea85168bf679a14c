/* Stand-in for Bukkit's PlayerLeashEntityEvent: a player leashes an entity. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * No leash holder, unlike Bukkit's getLeashHolder.
 */
public class PlayerLeashEntityEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Player player;
    private boolean cancelled;

    public PlayerLeashEntityEvent(Entity entity, Player player) {
        super();
        this.entity = entity;
        this.player = player;
    }

    public Entity getEntity() { return entity; }
    public Player getPlayer() { return player; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
