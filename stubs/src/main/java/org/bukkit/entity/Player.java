/* Stand-in for Paper's Player: an online player (see net.torvaren.stubs.server.StandInPlayer). */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
}
