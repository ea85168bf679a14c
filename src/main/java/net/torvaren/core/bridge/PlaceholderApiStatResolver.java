/*
 * Answers stats placeholder lookups through PlaceholderAPI. One method checks whether an expansion
 * identifier is registered, and the other expands text for a player who must be online.
 */
package net.torvaren.core.bridge;

import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.torvaren.core.stats.PlaceholderStats;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Resolves stats placeholders through PlaceholderAPI; yields {@code null} when the
 * player is not online.
 */
public final class PlaceholderApiStatResolver implements PlaceholderStats.Resolver {

    @Override
    public boolean available(String identifier) {
        // True only while PlaceholderAPI has an expansion registered under this identifier.
        return PlaceholderAPI.isRegistered(identifier);
    }

    @Override
    public String resolve(UUID player, String text) {
        Player online = Bukkit.getPlayer(player);
        // Offline players are never resolved; null tells the caller there is no value, unlike
        // PlaceholderApiExpander, which falls back to the offline player.
        return online == null ? null : PlaceholderAPI.setPlaceholders(online, text);
    }
}
