/*
 * Puts the rank sources of other rank plugins in front of a base provider. When a registered
 * RankSource knows the player, every part comes from its RankDisplay (its prefix doubling as the
 * label); otherwise the base answers. The sources are asked on every call.
 */
package net.torvaren.core.rank;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.torvaren.api.player.RankDisplay;
import net.torvaren.api.player.RankSources;
import net.torvaren.shared.text.PrefixStyle;

import org.bukkit.entity.Player;

/** Ranks from {@link RankSources} first, the base provider otherwise. */
public final class ExternalRankFormatProvider implements RankFormatProvider {

    private final RankFormatProvider base;
    private final RankSources sources;

    public ExternalRankFormatProvider(RankFormatProvider base, RankSources sources) {
        this.base = base;
        this.sources = sources;
    }

    @Override
    public Component prefix(Player player) {
        return external(player).map(RankDisplay::prefix).orElseGet(() -> base.prefix(player));
    }

    @Override
    public Component suffix(Player player) {
        return external(player).map(RankDisplay::suffix).orElseGet(() -> base.suffix(player));
    }

    @Override
    public TextColor chatColor(Player player) {
        // A known rank without a chat colour answers null rather than the base's colour.
        Optional<RankDisplay> rank = external(player);
        return rank.isPresent() ? rank.get().chatColor() : base.chatColor(player);
    }

    @Override
    public NamedTextColor nameColor(Player player) {
        return external(player).map(rank -> PrefixStyle.nearest(rank.nameColor()))
                .orElseGet(() -> base.nameColor(player));
    }

    @Override
    public int weight(Player player) {
        return external(player).map(RankDisplay::weight).orElseGet(() -> base.weight(player));
    }

    @Override
    public Component label(Player player) {
        return external(player).map(RankDisplay::prefix).orElseGet(() -> base.label(player));
    }

    private Optional<RankDisplay> external(Player player) {
        return sources.rank(player.getUniqueId());
    }
}
