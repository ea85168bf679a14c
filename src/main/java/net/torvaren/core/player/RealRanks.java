/*
 * Assembles once, at construction, the rank format provider that player displays are read from. It
 * chooses a LuckPerms-backed group provider or the local default, depending on whether the
 * LuckPerms plugin is present. The chosen provider is wrapped by RankDisplayProvider with the
 * configured display, and display reads six values from a provider into a RankDisplay.
 */
package net.torvaren.core.player;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.player.RankDisplay;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.config.RankDisplayHolder;
import net.torvaren.core.permission.PermissionSnapshots;
import net.torvaren.core.rank.DefaultRankFormatProvider;
import net.torvaren.core.rank.RankDisplayProvider;
import net.torvaren.core.rank.RankFormatProvider;
import net.torvaren.shared.platform.CoreServices;

import org.bukkit.entity.Player;

/**
 * The rank provider chain: LuckPerms' groups where LuckPerms is installed, the local
 * default otherwise, wrapped by the configured rank display.
 */
@Singleton
public final class RealRanks {

    private final RankFormatProvider real;

    @Inject
    public RealRanks(
        final TorvarenCorePlugin plugin,
        final LocaleService locale,
        final CoreServices services,
        final PermissionSnapshots snapshots,
        final ProfileService profiles,
        final RankDisplayHolder display
    ) {
        final DefaultRankFormatProvider fallback = new DefaultRankFormatProvider(locale, snapshots, profiles);
        // getPlugin returns null when no plugin of that name is loaded. The choice is made once
        // and fixed for the life of this instance.
        final boolean luckPerms = plugin.getServer().getPluginManager().getPlugin("LuckPerms") != null;
        // The LuckPerms provider is handed the local default as well, so both paths share the same
        // fallback instance.
        final RankFormatProvider group = luckPerms ? new LuckPermsGroupRank(services.formatter(), fallback) : fallback;
        this.real = new RankDisplayProvider(group, display, services.formatter());
    }

    /** The resolved chain's display of {@code player}. */
    public RankDisplay display(final Player player) {
        return display(this.real, player);
    }

    /** The display of {@code player} as {@code provider} sees it. */
    public static RankDisplay display(final RankFormatProvider provider, final Player player) {
        // The static form reads any provider, not just the configured chain. The provider's label
        // component is flattened to plain text by RankDisplays.
        return RankDisplays.of(
            provider.label(player),
            provider.prefix(player),
            provider.suffix(player),
            provider.nameColor(player),
            provider.chatColor(player),
            provider.weight(player)
        );
    }
}
