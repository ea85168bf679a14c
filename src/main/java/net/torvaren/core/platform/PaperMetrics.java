/*
 * Starts bStats for the plugin and adds four pie charts describing the setup: storage mode,
 * whether Redis is on, the default language and whether the named lobby plugin is loaded.
 */
package net.torvaren.core.platform;

import net.torvaren.libs.bstats.bukkit.Metrics;
import net.torvaren.libs.bstats.charts.SimplePie;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats on the Paper plugin, counting how the network runs rather than which
 * players it has.
 */
final class PaperMetrics {

    /** bStats id of the project. */
    static final int PLUGIN_ID = 35277;

    private PaperMetrics() {
        throw new AssertionError();
    }

    static Metrics start(JavaPlugin plugin, CoreConfig config) {
        Metrics metrics = new Metrics(plugin, PLUGIN_ID);
        // Each chart takes a supplier, so values are read when bStats collects data rather than
        // once at startup.
        metrics.addCustomChart(new SimplePie("storage_mode", () -> config.storageMode().name()));
        metrics.addCustomChart(new SimplePie("redis", () -> config.redisEnabled() ? "on" : "off"));
        metrics.addCustomChart(new SimplePie("default_language", config::defaultLocale));
        metrics.addCustomChart(new SimplePie("lobby", () -> plugin.getServer().getPluginManager()
                .getPlugin("TorvarenLobby") != null ? "installed" : "not installed"));
        return metrics;
    }
}
