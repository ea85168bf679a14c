/* Stand-in for Bukkit's YamlConfigurationOptions: header and copy-defaults of a YamlConfiguration. */
package org.bukkit.configuration.file;

/**
 * Only holds the values here, tied to no configuration, unlike Bukkit, where these options belong
 * to a YamlConfiguration.
 */
public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public String header() { return header; }
    public YamlConfigurationOptions copyDefaults(boolean value) { this.copyDefaults = value; return this; }
    public boolean copyDefaults() { return copyDefaults; }
}
