/*
 * Publishes TORVAREN's economy to Vault through Bukkit's services manager. available tells the
 * caller whether the Vault 1 API exists. register publishes a VaultEconomy under the Vault 1
 * interface and then hands off to VaultModernBridge only when the Vault 2 interface class is
 * found.
 */
package net.torvaren.core.bridge;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * Hooks TORVAREN into Vault: the Vault 1 economy is registered directly, the Vault 2 bridge only
 * when its API class is on the classpath, loaded through its own class so nothing of it loads
 * when missing.
 */
public final class VaultBridge {

  private static final String LEGACY_ECONOMY = "net.milkbowl.vault.economy.Economy";
  private static final String MODERN_ECONOMY = "net.milkbowl.vault2.economy.Economy";

  private VaultBridge() {
    throw new AssertionError();
  }

  /**
   * Whether the Vault 1 {@code Economy} class is on the classpath.
   */
  public static boolean available(final Plugin plugin) {
    return present(plugin, LEGACY_ECONOMY);
  }

  /**
   * Registers the Vault 1 economy at high priority, then the Vault 2 bridge when its API is
   * present, returning whether the Vault 2 bridge was registered.
   */
  public static boolean register(final Plugin plugin) {
    // Economy and VaultEconomy are referenced directly here, so this must only run after available
    // has returned true.
    plugin.getServer().getServicesManager().register(
        Economy.class,
        new VaultEconomy(plugin),
        plugin,
        ServicePriority.High);
    // The return value reports only the Vault 2 step; the Vault 1 registration above has already
    // happened either way.
    if (!present(plugin, MODERN_ECONOMY)) {
      return false;
    }
    VaultModernBridge.register(plugin);
    return true;
  }

  /**
   * The class-presence gate, checked on the plugin's own loader without initialising the class.
   * {@code false} rather than a throw when the API is absent or broken.
   */
  private static boolean present(final Plugin plugin, final String className) {
    try {
      // Passing false for initialize only locates the class, without running its static
      // initialiser. LinkageError also covers a class that is present but fails to link.
      Class.forName(className, false, plugin.getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
