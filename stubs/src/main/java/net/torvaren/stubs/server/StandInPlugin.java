/* Part of the stand-in Paper server: a plugin that is no jar (the LuckPerms, PlaceholderAPI and Vault stand-ins), added by name. */
package net.torvaren.stubs.server;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

final class StandInPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;

    StandInPlugin(StandInServer server, String name) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, "stand-in", "", List.of());
        this.dataFolder = server.runFolder().resolve("plugins").resolve(name).toFile();
        this.logger = server.pluginLogger(name);
    }

    @Override public String getName() { return description.getName(); }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    /**
     * This is always true, while a Bukkit plugin reports false before it is enabled and after it
     * is disabled.
     */
    @Override public boolean isEnabled() { return true; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public PluginMeta getPluginMeta() { return description; }
}
