/* Stand-in for Paper's PluginMeta: a plugin's name and version from its plugin.yml. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
