/* Stand-in for Bukkit's RemoteConsoleCommandSender: an RCON client (the stand-in server has none). */
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
