/*
 * Registers a new VaultModernEconomy for the given plugin as the Vault2 Economy service at High
 * priority; the class itself cannot be instantiated.
 */
package net.torvaren.core.bridge;

import net.milkbowl.vault2.economy.Economy;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

final class VaultModernBridge {

    private VaultModernBridge() {
        throw new AssertionError();
    }

    static void register(final Plugin plugin) {
        plugin.getServer().getServicesManager().register(
                Economy.class, new VaultModernEconomy(plugin), plugin, ServicePriority.High);
    }
}
