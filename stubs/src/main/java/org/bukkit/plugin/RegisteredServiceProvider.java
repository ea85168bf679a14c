/* Stand-in for Bukkit's RegisteredServiceProvider: one registered service. */
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final T provider;
    private final Plugin plugin;
    /**
     * Only compareTo reads this, while Bukkit's class also exposes it through getPriority.
     */
    private final ServicePriority priority;

    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider; this.priority = priority; this.plugin = plugin;
    }

    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }

    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.priority.ordinal() - priority.ordinal();
    }
}
