/* Stand-in for Bukkit's ServicePriority: order of service providers. */
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
