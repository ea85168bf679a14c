/*
 * Publishes the plugin's module services in two places: static API holders that other code reads
 * directly, and the Bukkit ServicesManager, keyed by each service interface. register() consults
 * the module toggles and only asks a Provider for a module's object when that module is enabled.
 * Level and stats services are published only when their Optional yields a service. The static
 * unregister() later empties the static holders.
 */
package net.torvaren.core;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import net.torvaren.api.level.LevelApi;
import net.torvaren.api.level.LevelService;
import net.torvaren.api.staff.StaffModeApi;
import net.torvaren.api.staff.StaffModeService;
import net.torvaren.api.vanish.VanishApi;
import net.torvaren.api.vanish.VanishService;
import net.torvaren.core.chat.ChatDecorations;
import net.torvaren.core.chatfilter.PaperChatFilter;
import net.torvaren.core.gui.MenuService;
import net.torvaren.core.gui.MenuStyle;
import net.torvaren.core.level.PaperLevels;
import net.torvaren.core.reward.PaperDailyRewards;
import net.torvaren.core.scoreboard.SidebarManager;
import net.torvaren.core.staff.PaperStaffModeService;
import net.torvaren.core.stats.PaperStats;
import net.torvaren.core.tablist.TablistManager;
import net.torvaren.core.vanish.PaperVanishService;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Registers the per-module service APIs (levels, vanish, stats, …) into their
 * static API holders and the Bukkit {@link org.bukkit.plugin.ServicesManager},
 * honouring the module toggles.
 */
@Singleton
public final class PaperApis {

    private final TorvarenCorePlugin plugin;
    private final ModuleState modules;
    private final PaperLevels levels;
    /**
     * Provider fields defer construction, so a module's object is only requested when register
     * finds its toggle on. Levels, menus and menu style are injected directly and so exist
     * whenever this class does.
     */
    private final Provider<PaperVanishService> vanish;
    private final Provider<PaperStaffModeService> staffMode;
    private final Provider<SidebarManager> sidebar;
    private final Provider<TablistManager> tablist;
    private final Provider<ChatDecorations> chat;
    private final Provider<PaperChatFilter> chatFilter;
    private final MenuService menus;
    private final MenuStyle menuStyle;
    private final Provider<PaperStats> stats;
    private final Provider<PaperDailyRewards> daily;

    @Inject
    public PaperApis(TorvarenCorePlugin plugin, ModuleState modules, PaperLevels levels,
                     Provider<PaperVanishService> vanish,
                     Provider<PaperStaffModeService> staffMode,
                     Provider<SidebarManager> sidebar,
                     Provider<TablistManager> tablist,
                     Provider<ChatDecorations> chat,
                     Provider<PaperChatFilter> chatFilter,
                     MenuService menus, MenuStyle menuStyle, Provider<PaperStats> stats,
                     Provider<PaperDailyRewards> daily) {
        this.plugin = plugin; this.modules = modules; this.levels = levels; this.vanish = vanish;
        this.staffMode = staffMode; this.sidebar = sidebar; this.tablist = tablist; this.chat = chat;
        this.chatFilter = chatFilter; this.menus = menus; this.menuStyle = menuStyle; this.stats = stats;
        this.daily = daily;
    }

    /** Registers every service that is available. */
    public void register() {
        // Every registration below names the plugin as owner and uses Normal priority.
        ServicesManager services = plugin.getServer().getServicesManager();

        // Levels are not gated by a module toggle here. They register only when levels.service()
        // holds a value, and an empty Optional skips both the static holder and ServicesManager.
        levels.service().ifPresent(service -> {
            LevelApi.register(service);
            services.register(LevelService.class, service, plugin, ServicePriority.Normal);
        });
        if (modules.enabled("vanish")) {
            // The instance is fetched once and the same object goes to both VanishApi and
            // ServicesManager, so either lookup returns it. The staff-mode, chat-filter and
            // daily-rewards blocks follow the same pattern.
            VanishService service = vanish.get();
            VanishApi.register(service);
            services.register(VanishService.class, service, plugin, ServicePriority.Normal);
        }
        if (modules.enabled("staff-mode")) {
            StaffModeService service = staffMode.get();
            StaffModeApi.register(service);
            services.register(StaffModeService.class, service, plugin, ServicePriority.Normal);
        }
        // Sidebar, tablist and chat get no static holder. They are reachable only through
        // ServicesManager, which is why unregister has nothing to clear for them.
        if (modules.enabled("sidebar")) {
            services.register(net.torvaren.core.api.SidebarService.class, sidebar.get(), plugin, ServicePriority.Normal);
        }
        if (modules.enabled("tablist")) {
            services.register(net.torvaren.core.api.TablistService.class, tablist.get(), plugin, ServicePriority.Normal);
        }
        if (modules.enabled("chat")) {
            services.register(net.torvaren.core.api.ChatService.class, chat.get(), plugin, ServicePriority.Normal);
        }
        if (modules.enabled("chat-filter")) {
            net.torvaren.api.moderation.ChatFilterService service = chatFilter.get();
            net.torvaren.api.moderation.ModerationApi.registerChatFilter(service);
            services.register(net.torvaren.api.moderation.ChatFilterService.class, service, plugin, ServicePriority.Normal);
        }
        if (modules.enabled("stats")) {
            // Stats need both the toggle and a present service. If the module is enabled but the
            // Optional is empty, nothing is registered.
            stats.get().service().ifPresent(service -> {
                net.torvaren.api.stats.StatsApi.register(service);
                services.register(net.torvaren.api.stats.StatsService.class, service, plugin, ServicePriority.Normal);
            });
        }
        if (modules.enabled("daily-rewards")) {
            net.torvaren.api.reward.DailyRewardService service = daily.get();
            net.torvaren.api.reward.RewardApi.registerDaily(service);
            services.register(net.torvaren.api.reward.DailyRewardService.class, service, plugin, ServicePriority.Normal);
        }
        // Menu service and style are registered whatever the toggles say, after all module
        // services.
        services.register(MenuService.class, menus, plugin, ServicePriority.Normal);
        services.register(MenuStyle.class, menuStyle, plugin, ServicePriority.Normal);
    }

    /**
     * Static, so it can run without an instance. It clears only the static holders and leaves
     * ServicesManager entries untouched. It calls every holder even for modules that were never
     * registered.
     */
    public static void unregister() {
        net.torvaren.api.level.LevelApi.unregister();
        net.torvaren.api.vanish.VanishApi.unregister();
        net.torvaren.api.staff.StaffModeApi.unregister();
        // Chat filter and daily rewards are cleared by passing null to their register methods
        // rather than through an unregister call.
        net.torvaren.api.moderation.ModerationApi.registerChatFilter(null);
        net.torvaren.api.stats.StatsApi.unregister();
        net.torvaren.api.reward.RewardApi.registerDaily(null);
    }
}
