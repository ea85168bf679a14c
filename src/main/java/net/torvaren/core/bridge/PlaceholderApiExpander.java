/*
 * Resolves %placeholder% text through PlaceholderAPI for a viewer given by UUID. The viewer is
 * taken as the online player when there is one, otherwise as the offline player.
 */
package net.torvaren.core.bridge;

import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.torvaren.shared.text.PlaceholderExpander;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Resolves {@code %placeholder%} text through PlaceholderAPI for the given viewer.
 */
public final class PlaceholderApiExpander implements PlaceholderExpander {

    @Override
    public String expand(UUID viewer, String text) {
        // With no viewer, PlaceholderAPI is called with a null player.
        if (viewer == null) {
            return PlaceholderAPI.setPlaceholders((OfflinePlayer) null, text);
        }
        // Prefer the online entity (full context); fall back to the offline player so
        // offline viewers still resolve.
        Player online = Bukkit.getPlayer(viewer);
        // Bukkit.getOfflinePlayer by UUID returns a player object even for someone who is not
        // online.
        OfflinePlayer player = online != null ? online : Bukkit.getOfflinePlayer(viewer);
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
