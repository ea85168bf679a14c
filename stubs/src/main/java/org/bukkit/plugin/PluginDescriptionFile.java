/* Stand-in for Bukkit's PluginDescriptionFile: name, version, main class and more from plugin.yml. */
package org.bukkit.plugin;

import java.util.List;

public final class PluginDescriptionFile implements io.papermc.paper.plugin.configuration.PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;

    public PluginDescriptionFile(String name, String version, String main, List<String> authors) {
        // The name is kept as given, while Bukkit's constructor turns its spaces into underscores.
        this.name = name; this.version = version; this.main = main; this.authors = authors;
    }

    @Override
    public String getName() { return name; }
    @Override
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
}
