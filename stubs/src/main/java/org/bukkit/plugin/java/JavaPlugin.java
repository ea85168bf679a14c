/*
 * Stand-in for Bukkit's JavaPlugin: the base class of a plugin's main class. The host calls
 * init(...) right after constructing it; onLoad/onEnable/onDisable are the plugin's to override.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called once by the host before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.logger = logger;
    }

    /** Called by the host around onEnable/onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final PluginMeta getPluginMeta() { return description; }

    /** The plugin.yml command of that name (or alias) owned by this plugin, or null. */
    public PluginCommand getCommand(String name) {
        var command = server.getCommandMap().getCommand(getName().toLowerCase(java.util.Locale.ROOT) + ":" + name.toLowerCase(java.util.Locale.ROOT));
        if (command == null) command = server.getCommandMap().getCommand(name);
        return command instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }
}
