/*
 * Lets a system add tab-list header and footer lines per viewer, plus name prefixes and suffixes
 * that depend on both viewer and target. Every hook defaults to contributing nothing, so
 * implementations override only what they supply.
 */
package net.torvaren.core.api;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Contributes tab-list data, registered via
 * {@link TablistService#register(TablistContributor, int)}.
 */
public interface TablistContributor {

    /**
     * Returns the lines contributed to the tab-list header for {@code viewer}. Return an
     * empty list to contribute nothing.
     *
     * @param viewer the player the header will be sent to
     * @return the header lines, top-to-bottom
     */
    default List<Component> header(Player viewer) {
        // An immutable empty list adds no header lines.
        return List.of();
    }

    /**
     * Returns the lines contributed to the tab-list footer for {@code viewer}. Return an
     * empty list to contribute nothing.
     *
     * @param viewer the player the footer will be sent to
     * @return the footer lines, top-to-bottom
     */
    default List<Component> footer(Player viewer) {
        // An immutable empty list adds no footer lines.
        return List.of();
    }

    /**
     * Returns the component shown before {@code target}'s name as seen by {@code viewer}.
     *
     * @param viewer the player who sees the name
     * @param target the player whose name is being prefixed
     * @return the prefix component, or {@link Component#empty()} for none
     */
    default Component prefix(Player viewer, Player target) {
        // An empty component leaves the target's name without a prefix.
        return Component.empty();
    }

    /**
     * Returns the component shown after {@code target}'s name as seen by {@code viewer}.
     *
     * @param viewer the player who sees the name
     * @param target the player whose name is being suffixed
     * @return the suffix component, or {@link Component#empty()} for none
     */
    default Component suffix(Player viewer, Player target) {
        // An empty component leaves the target's name without a suffix.
        return Component.empty();
    }
}
