/*
 * Decorates a real RankFormatProvider by checking the registry for the player's UUID on every
 * call. A nicked player gets answers from the fake rank format, and everyone else gets the real
 * provider's. Because the check runs per call, removing a player from the registry restores the
 * real presentation from the next call on. While a player is nicked, the fake prefix also serves
 * as the label.
 */
package net.torvaren.core.nick;

import com.google.inject.Provider;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.torvaren.core.rank.RankFormatProvider;

import org.bukkit.entity.Player;

/**
 * The rank presentation a disguised player shows the world: a substitution
 * decorator over the real provider. Nothing here mutates shared state —
 * the answers flip with the registry, and nothing needs restoring when it
 * ends.
 *
 * <p>{@link #ownPrefix} and {@link #ownLabel} ignore the registry and read
 * the real rank directly.
 */
public final class NickRankFormatProvider implements RankFormatProvider {

    private final RankFormatProvider real;
    private final NickRegistry registry;
    /**
     * The fake format is fetched through the provider on each nicked call instead of being held as
     * an instance.
     */
    private final Provider<FakeRankFormat> fake;

    public NickRankFormatProvider(RankFormatProvider real, NickRegistry registry,
                                  Provider<FakeRankFormat> fake) {
        this.real = real;
        this.registry = registry;
        this.fake = fake;
    }

    @Override
    public Component prefix(Player player) {
        return registry.nicked(player.getUniqueId())
                ? fake.get().prefix(player)
                : real.prefix(player);
    }

    @Override
    public int weight(Player player) {
        // While nicked, the weight comes from the fake format, so anything ordered by weight
        // places the player by the disguise's rank.
        return registry.nicked(player.getUniqueId())
                ? fake.get().weight()
                : real.weight(player);
    }

    @Override
    public NamedTextColor nameColor(Player player) {
        return registry.nicked(player.getUniqueId())
                ? fake.get().nameColor()
                : real.nameColor(player);
    }

    @Override
    public Component ownPrefix(Player player) {
        return real.prefix(player);
    }

    @Override
    public Component label(Player player) {
        // The fake format's prefix doubles as the label here, so a nicked player's prefix and
        // label are the same component.
        return registry.nicked(player.getUniqueId())
                ? fake.get().prefix(player)
                : real.label(player);
    }

    @Override
    public Component ownLabel(Player player) {
        return real.label(player);
    }

    @Override
    public Component suffix(Player player) {
        // A disguised player shows no suffix, so the real one cannot leak.
        return registry.nicked(player.getUniqueId()) ? Component.empty() : real.suffix(player);
    }

    @Override
    public TextColor chatColor(Player player) {
        // Chat must not bleed the real color either.
        return registry.nicked(player.getUniqueId())
                ? fake.get().chatColor()
                : real.chatColor(player);
    }
}
