/* Stand-in for Bukkit's Listener: marks a class whose @EventHandler methods the event bus calls. */
package org.bukkit.event;

public interface Listener {
}
