/* Stand-in for the Paper Server interface: only the members the plugin calls. */
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server extends Audience {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    /** @deprecated by name, as in Bukkit */
    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);
    Set<OfflinePlayer> getOperators();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    CommandMap getCommandMap();
    ScoreboardManager getScoreboardManager();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    boolean isPrimaryThread();
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID id);
    Entity getEntity(UUID id);
    MobGoals getMobGoals();
    int getMaxPlayers();
    int getCurrentTick();
    double[] getTPS();
    double getAverageTickTime();
    String getMinecraftVersion();
    String getName();
    boolean getOnlineMode();
    /** The known player of that name (online or seen before), else null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);
    String getVersion();
    PlayerProfile createProfile(UUID id, String name);
    PlayerProfile createProfile(String name);
    PlayerProfile createProfileExact(UUID id, String name);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
