/* Stand-in for Bukkit's CommandSender: who runs a command (a player or the console); an Adventure audience. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends net.kyori.adventure.audience.Audience, Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
    Component name();
}
