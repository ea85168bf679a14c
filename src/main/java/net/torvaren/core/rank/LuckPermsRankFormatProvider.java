/*
 * Reads a player's rank from the LuckPerms user's cached meta: prefix, suffix, the chat-color and
 * name-color meta (else the prefix's last colour), the primary group's weight and, when a meta key
 * is configured, the rank label from that meta. Whatever LuckPerms leaves empty comes from the
 * fallback provider. Raw strings are rendered through the shared formatter once each.
 */
package net.torvaren.core.rank;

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
import net.torvaren.shared.text.PrefixStyle;
import net.torvaren.shared.text.TextFormatter;

import org.bukkit.entity.Player;

/** LuckPerms-backed ranks with a fallback for what LuckPerms does not set. */
public final class LuckPermsRankFormatProvider implements RankFormatProvider {

    private final TextFormatter formatter;
    private final RankFormatProvider fallback;
    /** Empty when the label always comes from the prefix. */
    private final String luckPermsMetaKey;
    /** Rendered components keyed by their raw text. */
    private final Map<String, Component> cache = new ConcurrentHashMap<>();

    public LuckPermsRankFormatProvider(TextFormatter formatter, RankFormatProvider fallback, String luckPermsMetaKey) {
        this.formatter = formatter;
        this.fallback = fallback;
        this.luckPermsMetaKey = luckPermsMetaKey == null ? "" : luckPermsMetaKey;
    }

    @Override
    public Component prefix(Player player) {
        Component prefix = visible(meta(player).getPrefix());
        return prefix != null ? prefix : fallback.prefix(player);
    }

    @Override
    public Component suffix(Player player) {
        String suffix = meta(player).getSuffix();
        return suffix == null || suffix.isBlank() ? fallback.suffix(player) : format(suffix);
    }

    @Override
    public TextColor chatColor(Player player) {
        CachedMetaData meta = meta(player);
        return PrefixStyle.parse(meta.getMetaValue("chat-color"))
                .or(() -> PrefixStyle.lastColor(meta.getPrefix()))
                .orElseGet(() -> fallback.chatColor(player));
    }

    @Override
    public NamedTextColor nameColor(Player player) {
        CachedMetaData meta = meta(player);
        return PrefixStyle.parse(meta.getMetaValue("name-color"))
                .or(() -> PrefixStyle.lastColor(meta.getPrefix()))
                .map(PrefixStyle::nearest)
                .orElseGet(() -> fallback.nameColor(player));
    }

    @Override
    public int weight(Player player) {
        LuckPerms luckPerms = LuckPermsProvider.get();
        Group group = luckPerms.getGroupManager().getGroup(user(luckPerms, player).getPrimaryGroup());
        return group == null ? fallback.weight(player) : group.getWeight().orElse(fallback.weight(player));
    }

    @Override
    public Component label(Player player) {
        // The configured meta names the rank directly; without it the prefix stands for the rank.
        Component label = luckPermsMetaKey.isEmpty() ? null : visible(meta(player).getMetaValue(luckPermsMetaKey));
        return label != null ? label : prefix(player);
    }

    private Component visible(String raw) {
        if (raw == null || raw.isBlank()) return null;
        Component rendered = format(raw);
        return PrefixStyle.visible(rendered) ? rendered : null;
    }

    private Component format(String raw) {
        return cache.computeIfAbsent(raw, formatter::format);
    }

    private static CachedMetaData meta(Player player) {
        return user(LuckPermsProvider.get(), player).getCachedData().getMetaData();
    }

    private static User user(LuckPerms luckPerms, Player player) {
        return luckPerms.getPlayerAdapter(Player.class).getUser(player);
    }
}
