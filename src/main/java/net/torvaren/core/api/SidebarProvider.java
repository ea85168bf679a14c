/*
 * Describes one system's sidebar: a title, ordered lines, and a per-player check of whether it
 * wants to show at all.
 */
package net.torvaren.core.api;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * A scoreboard sidebar contributed by one system. Register it via
 * {@link SidebarService#register(SidebarProvider, int)}.
 */
public interface SidebarProvider {

    /** Returns the objective title rendered above the lines. */
    Component title(Player player);

    /** Returns the lines for the sidebar from the top down to the bottom. */
    List<Component> lines(Player player);

    /**
     * Whether this provider wants to show a board to {@code player}. Call
     * {@link SidebarService#refresh} to re-evaluate.
     */
    default boolean appliesTo(Player player) {
        // By default a provider is a candidate for every player; override to restrict it, and call
        // refresh when the condition changes.
        return true;
    }
}
