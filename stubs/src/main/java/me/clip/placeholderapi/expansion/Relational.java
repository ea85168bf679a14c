/*
 * Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.Relational: an expansion that
 * also answers %rel_<identifier>_<params>% for a pair of players.
 */
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

public interface Relational {

    /** The value for {@code one} looking at {@code two}, or null when unknown. */
    String onPlaceholderRequest(Player one, Player two, String params);
}
