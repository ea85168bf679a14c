/*
 * Part of the stand-in Paper server: the PluginManager with the event bus (calls @EventHandler
 * methods by priority, honouring ignoreCancelled) and the registered permissions.
 */
package net.torvaren.stubs.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled, long order) {}

    private static final Comparator<Handler> ORDER =
            Comparator.comparing(Handler::priority).thenComparingLong(Handler::order);

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final AtomicLong order = new AtomicLong();

    StandInPluginManager(StandInServer server) { this.server = server; }

    synchronized void add(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }

    synchronized void remove(Plugin plugin) { plugins.values().remove(plugin); }

    @Override public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> added = new ArrayList<>();
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            added.add(new Handler(listener, plugin, method, method.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled(), order.incrementAndGet()));
        }
        handlers.addAll(added);
    }

    /** HandlerList.unregisterAll(listener). */
    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    /** HandlerList.unregisterAll(plugin). */
    public void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        // A handler gets every event that is an instance of its parameter type, while Bukkit
        // delivers through the HandlerList of the event class that declares getHandlerList and
        // refuses to register a handler whose event class has none.
        for (Handler handler : handlers) if (handler.type.isInstance(event)) matching.add(handler);
        matching.sort(ORDER);
        for (Handler handler : matching) {
            if (!handler.plugin.isEnabled()) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public synchronized Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public synchronized void addPermission(Permission perm) {
        String key = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) throw new IllegalArgumentException("The permission " + key + " is already defined!");
        permissions.put(key, perm);
    }

    synchronized List<Permission> permissions() { return new ArrayList<>(permissions.values()); }
}
