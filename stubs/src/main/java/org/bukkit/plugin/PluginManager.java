/* Stand-in for Bukkit's PluginManager: plugins by name, listener registration, event calls, permissions. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    Permission getPermission(String name);
    void addPermission(Permission perm);
}
