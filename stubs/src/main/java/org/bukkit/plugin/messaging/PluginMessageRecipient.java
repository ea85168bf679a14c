/* Stand-in for Bukkit's PluginMessageRecipient: something a plugin message can be sent through (a player's connection). */
package org.bukkit.plugin.messaging;

import java.util.Set;
import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
