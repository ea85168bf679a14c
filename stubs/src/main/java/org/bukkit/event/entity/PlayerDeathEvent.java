/* Stand-in for Bukkit's PlayerDeathEvent: a player died. */
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * keepInventory has no setter here, unlike Bukkit's setKeepInventory.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage, boolean keepInventory) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
        this.keepInventory = keepInventory;
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component message) { this.deathMessage = message; }
    public boolean getKeepInventory() { return keepInventory; }
}
