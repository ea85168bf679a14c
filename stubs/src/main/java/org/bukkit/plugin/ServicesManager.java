/* Stand-in for Bukkit's ServicesManager: typed service providers registered by plugins. */
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    <T> T load(Class<T> service);
}
