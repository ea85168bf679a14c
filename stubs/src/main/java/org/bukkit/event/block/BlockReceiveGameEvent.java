/* Stand-in for Bukkit's BlockReceiveGameEvent: a block (e.g. a sculk sensor) hears a game event caused by an entity. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class BlockReceiveGameEvent extends BlockEvent implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    public BlockReceiveGameEvent(Block block, Entity entity) {
        super(block);
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
