/*
 * Exposes the running core's Guice injector to sibling modules through one volatile static
 * instance, set by register and cleared by unregister from this package. Every accessor resolves
 * from the injector at call time. The optional accessors first ask ModuleState whether their
 * module survived the config and conflict checks, and return empty when it did not.
 */
package net.torvaren.core;

import com.google.inject.Injector;

import java.util.Optional;

import net.torvaren.core.api.ChatService;
import net.torvaren.core.api.SidebarService;
import net.torvaren.core.api.TablistService;
import net.torvaren.core.chat.ChatDecorations;
import net.torvaren.core.gui.MenuService;
import net.torvaren.core.gui.MenuStyle;
import net.torvaren.core.scoreboard.SidebarManager;
import net.torvaren.core.tablist.TablistManager;

/**
 * Entry point to the core's services for sibling modules.
 *
 * The accessors for a {@link CoreModules} module that is disabled return empty. {@link #get()} throws
 * while TorvarenCore is not enabled; guard a soft dependency on {@link #isAvailable()}.
 */
public final class CoreApi {

    private static volatile CoreApi instance;

    private final Injector injector;

    private CoreApi(Injector injector) {
        this.injector = injector;
    }

    /**
     * The live core.
     *
     * @throws IllegalStateException if TorvarenCore is not enabled
     */
    public static CoreApi get() {
        // Reads the volatile field once, so a concurrent unregister cannot turn the checked value
        // null before it is returned.
        CoreApi api = instance;
        if (api == null) {
            throw new IllegalStateException("TorvarenCore is not enabled");
        }
        return api;
    }

    /** Whether TorvarenCore is currently enabled. */
    public static boolean isAvailable() {
        return instance != null;
    }

    /** The underlying injector, for resolving anything not surfaced below. */
    public Injector injector() {
        return injector;
    }

    /** Resolves a service from the core's injector. */
    public <T> T service(Class<T> type) {
        // Resolves on every call; whether the same object comes back depends on the type's binding
        // scope in the injector.
        return injector.getInstance(type);
    }

    /** The sidebar service, empty when {@link CoreModules#SIDEBAR} is disabled. */
    public Optional<SidebarService> sidebar() {
        // SidebarManager is resolved and returned as the SidebarService; it is never looked up
        // while the module is disabled.
        return enabled(CoreModules.SIDEBAR)
                ? Optional.of(service(SidebarManager.class))
                : Optional.empty();
    }

    /** The tablist service, empty when {@link CoreModules#TABLIST} is disabled. */
    public Optional<TablistService> tablist() {
        return enabled(CoreModules.TABLIST)
                ? Optional.of(service(TablistManager.class))
                : Optional.empty();
    }

    /** The chat service, empty when {@link CoreModules#CHAT} is disabled. */
    public Optional<ChatService> chat() {
        return enabled(CoreModules.CHAT)
                ? Optional.of(service(ChatDecorations.class))
                : Optional.empty();
    }

    /** The menu service. */
    public MenuService menus() {
        return service(MenuService.class);
    }

    /** The menu theme, for a module building a custom inventory in the same look. */
    public MenuStyle menuStyle() {
        return service(MenuStyle.class);
    }

    private boolean enabled(String module) {
        // ModuleState is a singleton in CoreModule, so this reads the decision made once at
        // startup rather than recomputing it.
        return service(ModuleState.class).enabled(module);
    }

    static void register(Injector injector) {
        // A new wrapper replaces any previous one; callers still holding an older CoreApi keep
        // using its injector.
        instance = new CoreApi(injector);
    }

    static void unregister() {
        instance = null;
    }
}
