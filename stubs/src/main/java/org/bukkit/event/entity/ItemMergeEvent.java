/* Stand-in for Bukkit's ItemMergeEvent: two item entities merge. */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemMergeEvent extends EntityEvent implements Cancellable {
    private Item target;
    private boolean cancelled;

    public ItemMergeEvent(Item entity, Item target) {
        super(entity);
        this.target = target;
    }

    @Override public Item getEntity() { return (Item) entity; }
    public Item getTarget() { return target; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
