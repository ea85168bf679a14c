/*
 * Describes how one stat is shown. The constructor normalises the key and fills in defaults for a
 * missing name, format and order. The with-methods build copies through that same constructor, so
 * every instance ends up normalised.
 */
package net.torvaren.api.stats;

import java.util.Objects;

import net.torvaren.api.admin.NoticeText;

/// Display data of one stat, registered with [StatsService#define].
///
/// A definition only describes a stat, it says nothing about values.
///
/// @param key       the stat
/// @param name      its display name, a key-derived name when none is given
/// @param format    how its value is turned into text, [StatFormat#NUMBER] when none is given
/// @param order     which value tops the list, [StatOrder#HIGHEST] when none is given
/// @param inStats   whether the stats GUI shows it
/// @param inProfile whether the small profile GUI shows it
public record StatDefinition(String key, NoticeText name, StatFormat format, StatOrder order, boolean inStats, boolean inProfile) {

    public StatDefinition {
        key = StatKeys.key(key);
        // This runs after the key is normalised, so "bruch.blocks-mined" without a name gets
        // "Blocks mined".
        name = name == null ? NoticeText.of(StatKeys.humanize(key)) : name;
        // Null falls back to the default here, which also makes withFormat(null) reset to NUMBER
        // and withOrder(null) reset to HIGHEST.
        format = Objects.requireNonNullElse(format, StatFormat.NUMBER);
        order = Objects.requireNonNullElse(order, StatOrder.HIGHEST);
    }

    /// A plain definition, displayed as [StatFormat#NUMBER], ranked
    /// highest-first, shown in the stats GUI but not the small profile.
    public static StatDefinition of(String key) {
        // The null name makes the constructor derive one from the key.
        return new StatDefinition(key, null, StatFormat.NUMBER, StatOrder.HIGHEST, true, false);
    }

    /// A plain definition with a display name, otherwise like [#of(String)].
    public static StatDefinition of(String key, String name) {
        return new StatDefinition(key, NoticeText.of(name), StatFormat.NUMBER, StatOrder.HIGHEST, true, false);
    }

    /// The game the stat is grouped under, see [StatKeys#game(String)].
    public String game() {
        // Keys without a dot group under "general", so "wins" reports that game.
        return StatKeys.game(key);
    }

    /// The definition with another [StatFormat], everything else unchanged.
    public StatDefinition withFormat(StatFormat format) {
        return new StatDefinition(key, name, format, order, inStats, inProfile);
    }

    /// The definition with another [StatOrder], everything else unchanged.
    public StatDefinition withOrder(StatOrder order) {
        return new StatDefinition(key, name, format, order, inStats, inProfile);
    }

    /// The definition with another [#inProfile()] flag, everything else unchanged.
    public StatDefinition withProfile(boolean inProfile) {
        // inStats has no with-method, so changing it means calling the constructor.
        return new StatDefinition(key, name, format, order, inStats, inProfile);
    }

}
