/*
 * Exposes the torvaren placeholders to PlaceholderAPI. Plain requests pass the player's UUID, or
 * null, to TorvarenPlaceholders.resolve. Relational requests pass both UUIDs plus whether the
 * viewer may see real names.
 */
package net.torvaren.core.bridge;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The PlaceholderAPI expansion that exposes the {@code %torvaren_*%} placeholders,
 * plain and relational, delegating to {@link TorvarenPlaceholders}.
 * {@link #persist()} keeps the expansion registered across PlaceholderAPI reloads.
 */
public final class TorvarenExpansion extends PlaceholderExpansion implements Relational {

    private final TorvarenPlaceholders placeholders;
    private final String version;

    public TorvarenExpansion(TorvarenPlaceholders placeholders, String version) {
        this.placeholders = placeholders;
        this.version = version;
    }

    @Override
    public String getIdentifier() {
        // This identifier makes placeholders take the form %torvaren_<params>%.
        return "torvaren";
    }

    @Override
    public String getAuthor() {
        return "TORVAREN";
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A missing player becomes a null UUID, and the resolver decides what that yields.
        return placeholders.resolve(player == null ? null : player.getUniqueId(), params);
    }

    @Override
    public String onPlaceholderRequest(Player viewer, Player target, String params) {
        // A relational value needs both players; returning null leaves the placeholder unresolved.
        if (viewer == null || target == null) {
            return null;
        }
        // The viewer's torvaren.nick.realname permission is passed so the resolver can decide
        // whether to show the target's real name instead of a nick.
        return placeholders.resolveRelational(viewer.getUniqueId(),
                viewer.hasPermission("torvaren.nick.realname"), target.getUniqueId(), params);
    }
}
