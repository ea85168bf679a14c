/* Stand-in for Bukkit's PlayerInteractEvent: a player clicks in the air or on a block. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;

/**
 * Cancelling only sets a flag, unlike Bukkit, where it denies block and item use; useItemInHand is
 * absent.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clickedBlock;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock) {
        super(player);
        this.action = action;
        this.clickedBlock = clickedBlock;
    }

    private Result useBlock = Result.DEFAULT;
    public Action getAction() { return action; }
    public Block getClickedBlock() { return clickedBlock; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result result) { this.useBlock = result; }
    private Result useItem = Result.DEFAULT;
    public void setUseItemInHand(Result result) { this.useItem = result; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
