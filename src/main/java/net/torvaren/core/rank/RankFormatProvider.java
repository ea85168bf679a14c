/*
 * The rank presentation of a player as chat, tab list, nick and placeholders read it: prefix,
 * suffix, colours, sort weight and the rank label. The label is the prefix unless an
 * implementation knows the rank on its own; ownPrefix and ownLabel are the player's real rank,
 * which only a disguising layer answers differently.
 */
package net.torvaren.core.rank;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;

/** Supplies the rank parts of a player. */
public interface RankFormatProvider {

    Component prefix(Player player);

    Component suffix(Player player);

    /** The colour chat messages are drawn in, or null for the default. */
    TextColor chatColor(Player player);

    NamedTextColor nameColor(Player player);

    int weight(Player player);

    /** The rank on its own; the prefix by default. */
    default Component label(Player player) {
        return prefix(player);
    }

    /** The player's real prefix, ignoring any disguise. */
    default Component ownPrefix(Player player) {
        return prefix(player);
    }

    /** The player's real label, ignoring any disguise. */
    default Component ownLabel(Player player) {
        return label(player);
    }
}
