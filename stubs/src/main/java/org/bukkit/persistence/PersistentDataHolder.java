/* Stand-in for Bukkit's PersistentDataHolder: has a persistent data container. */
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
