/* Stand-in for Bukkit's HandlerList: here only the static unregisterAll, forwarded to the stand-in event bus. */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    public static void unregisterAll(Listener listener) {
        ((net.torvaren.stubs.server.StandInPluginManager) Bukkit.getServer().getPluginManager()).unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ((net.torvaren.stubs.server.StandInPluginManager) Bukkit.getServer().getPluginManager()).unregister(plugin);
    }
}
