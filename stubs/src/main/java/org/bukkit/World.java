/* Stand-in for Bukkit's World: a world with spawn, time, weather, blocks and entities. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    UUID getUID();
    Location getSpawnLocation();
    void setTime(long time);
    void setStorm(boolean storm);
    void setThundering(boolean thundering);
    List<Player> getPlayers();
    List<Entity> getEntities();
    Block getBlockAt(int x, int y, int z);
    <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location center, double radius);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup);
    Item dropItem(Location location, ItemStack item, Consumer<? super Item> setup);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightningEffect(Location location);
}
