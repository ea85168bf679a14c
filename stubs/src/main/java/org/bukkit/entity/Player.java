/* Stand-in for Paper's Player: an online player (implemented by net.torvaren.stubs.server.StandInPlayer). */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, PluginMessageRecipient {
    @Override String getName();
    @Override boolean isOp();
    @Override void setOp(boolean op);
    Locale locale();
    Component displayName();
    void displayName(Component name);
    int getPing();
    PlayerProfile getPlayerProfile();
    void setPlayerProfile(PlayerProfile profile);

    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    void setFlySpeed(float value);
    void setWalkSpeed(float value);
    int getFoodLevel();
    void setFoodLevel(int value);
    void setSaturation(float value);
    void setExhaustion(float value);
    int getLevel();
    void setLevel(int level);
    boolean isSneaking();
    void setSleepingIgnored(boolean isSleeping);
    void setAffectsSpawning(boolean affects);
    void wakeup(boolean setSpawnLocation);
    CompletableFuture<Boolean> teleportAsync(Location location);
    void updateInventory();

    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);
    void sendEntityEffect(EntityEffect effect, Entity target);

    void setScoreboard(Scoreboard scoreboard);
    Scoreboard getScoreboard();
}
