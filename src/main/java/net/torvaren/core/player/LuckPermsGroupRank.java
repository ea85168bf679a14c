/*
 * Builds rank prefix, suffix, chat colour, name colour and weight from a player's LuckPerms
 * primary group, and uses a second RankFormatProvider when there is no group or the group has
 * nothing usable. Every method looks up the group again through primaryGroup and reads its cached
 * meta. Raw strings become components through the shared formatter, and each distinct string is
 * rendered once and kept in a concurrent map. Colours come from an explicit meta key first, then
 * from the last colour found in the prefix.
 */
package net.torvaren.core.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.torvaren.core.rank.RankFormatProvider;
import net.torvaren.shared.text.PrefixStyle;
import net.torvaren.shared.text.TextFormatter;

import org.bukkit.entity.Player;

/** LuckPerms-backed provider for group-only ranks with PrefixStyle fallbacks. */
final class LuckPermsGroupRank implements RankFormatProvider {

    private final TextFormatter formatter;
    private final RankFormatProvider fallback;
    /**
     * Keyed by the raw text rather than by player or group, so two groups with the same prefix
     * string share one rendered component; nothing is ever removed.
     */
    private final Map<String, Component> cache = new ConcurrentHashMap<>();

    LuckPermsGroupRank(TextFormatter formatter, RankFormatProvider fallback) {
        this.formatter = formatter;
        this.fallback = fallback;
    }

    @Override
    public Component prefix(Player player) {
        Group group = primaryGroup(player);
        if (group != null) {
            // Tried in order: the meta prefix, then the group display name, then the fallback. A
            // string that renders to nothing visible, such as one made only of colour codes,
            // counts as absent and falls through.
            Component prefix = visible(group.getCachedData().getMetaData().getPrefix());
            if (prefix != null) return prefix;
            Component display = visible(group.getDisplayName());
            if (display != null) return display;
        }
        return fallback.prefix(player);
    }

    @Override
    public Component suffix(Player player) {
        Group group = primaryGroup(player);
        // A missing group, a null suffix or an all-whitespace suffix all give an empty component;
        // the fallback provider is not used here.
        String suffix = group == null ? null : group.getCachedData().getMetaData().getSuffix();
        return (suffix == null || suffix.isBlank()) ? Component.empty() : format(suffix);
    }

    @Override
    public TextColor chatColor(Player player) {
        Group group = primaryGroup(player);
        if (group == null) return fallback.chatColor(player);
        CachedMetaData meta = group.getCachedData().getMetaData();
        // The "chat-color" meta value wins, and the last colour in the prefix comes second. Once a
        // group exists, finding neither gives null instead of the fallback's colour.
        return PrefixStyle.parse(meta.getMetaValue("chat-color"))
                .or(() -> PrefixStyle.lastColor(meta.getPrefix()))
                .orElse(null);
    }

    @Override
    public int weight(Player player) {
        Group group = primaryGroup(player);
        // A group with no weight set takes the fallback's weight, just as a missing group does.
        return group == null ? fallback.weight(player) : group.getWeight().orElse(fallback.weight(player));
    }

    @Override
    public NamedTextColor nameColor(Player player) {
        Group group = primaryGroup(player);
        if (group == null) return fallback.nameColor(player);
        CachedMetaData meta = group.getCachedData().getMetaData();
        // Candidates are "name-color" meta, then the prefix's last colour, then the display name's
        // last colour. The first one found is snapped to the closest NamedTextColor; the fallback
        // is asked only when all three are empty.
        return PrefixStyle.parse(meta.getMetaValue("name-color"))
                .or(() -> PrefixStyle.lastColor(meta.getPrefix()))
                .or(() -> PrefixStyle.lastColor(group.getDisplayName()))
                .map(PrefixStyle::nearest)
                .orElseGet(() -> fallback.nameColor(player));
    }

    private Component visible(String raw) {
        // Null and blank strings are rejected before formatting, so they never enter the cache.
        if (raw == null || raw.isBlank()) return null;
        Component rendered = format(raw);
        // A rejected component has already been cached by format, so an invisible prefix is
        // rendered only once, even though it keeps returning null.
        return PrefixStyle.visible(rendered) ? rendered : null;
    }

    private Component format(String raw) {
        // computeIfAbsent calls the formatter only for a raw string not yet in the map.
        return cache.computeIfAbsent(raw, formatter::format);
    }

    private static Group primaryGroup(Player player) {
        // LuckPermsProvider.get() throws IllegalStateException while the LuckPerms API is not
        // loaded; it is called on every lookup instead of being held in a field.
        LuckPerms luckPerms = LuckPermsProvider.get();
        User user = luckPerms.getPlayerAdapter(Player.class).getUser(player);
        // Null when the user's primary group name has no loaded group, which is why every caller
        // checks for null before reading meta.
        return luckPerms.getGroupManager().getGroup(user.getPrimaryGroup());
    }
}
