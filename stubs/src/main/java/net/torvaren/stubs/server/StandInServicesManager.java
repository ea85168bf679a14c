/* Part of the stand-in Paper server: the ServicesManager, providers per service sorted by priority. */
package net.torvaren.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        // Unlike Bukkit's services manager, registering here fires no ServiceRegisterEvent.
        list.add(new RegisteredServiceProvider<>(provider, priority, plugin));
        Collections.sort(list);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        // Removals here fire no ServiceUnregisterEvent, unlike Bukkit.
        providers.values().forEach(list -> list.removeIf(p -> p.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @SuppressWarnings("unchecked")
    private <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.getFirst();
    }

}
