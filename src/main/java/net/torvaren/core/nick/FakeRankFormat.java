/*
 * Works out how the configured fake rank appears for nicked players and keeps the result for ten
 * seconds. The look method reads the fake rank settings, asks the permission hook for the named
 * group and, only when a prefix is configured, for the whole group catalog, then passes them to
 * the resolver. Prefix, weight, name color and chat color are all read from that cached look.
 * Formatted prefix components are memoized by their raw text, and perks are checked against the
 * configured grants and the rank's permission group on every call.
 */
package net.torvaren.core.nick;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.text.PrefixStyle;

import org.bukkit.entity.Player;

/**
 * The fake rank as a player looks: the pure {@link FakeRankResolver} applied to the configured
 * {@link NickSettings.FakeRank}, plus the permission perks, cached for a short time.
 */
@Singleton
public final class FakeRankFormat {

    /** How long a resolved look is reused, in milliseconds. */
    private static final long LOOK_CACHE_MILLIS = 10_000;
    /**
     * Locale key rendered for players when the look carries no prefix.
     */
    private static final String DEFAULT_PREFIX_KEY = "rank.default-prefix";

    private final NickSettings settings;
    private final NickPermissions permissions;
    private final LocaleService locale;
    private final ProfileService profiles;
    /**
     * Formatted prefixes keyed by raw prefix text; entries are never removed, so one is kept for
     * every distinct prefix seen.
     */
    private final Map<String, Component> prefixCache = new ConcurrentHashMap<>();

    /**
     * The cached look and its expiry are volatile and are read without a lock; two callers that
     * both find the cache stale each resolve it and write their own result.
     */
    private volatile FakeRankResolver.Look look;
    private volatile long lookExpires;

    @Inject
    public FakeRankFormat(NickSettings settings, NickPermissions permissions,
                          LocaleService locale, ProfileService profiles) {
        this.settings = settings;
        this.permissions = permissions;
        this.locale = locale;
        this.profiles = profiles;
    }

    /** The prefix component, or the localized default prefix when the look has none. */
    public Component prefix(Player player) {
        // The formatted prefix comes from the cache; the default prefix is rendered in the
        // player's locale on every call and is never cached.
        return look().prefix()
                .map(text -> prefixCache.computeIfAbsent(text, locale::format))
                .orElseGet(() -> locale.render(DEFAULT_PREFIX_KEY, PlayerLocales.of(player, profiles)));
    }

    /** The weight the disguise is ordered with. */
    public int weight() {
        return look().weight();
    }

    /** The name color, reduced to the nearest named color. */
    public NamedTextColor nameColor() {
        return look().nameColor();
    }

    /** The color custom chat messages are drawn in, if the prefix carries one. */
    public TextColor chatColor() {
        // Returns null, not an empty value, when there is no prefix or the prefix carries no
        // color.
        return look().prefix().flatMap(PrefixStyle::lastColor).orElse(null);
    }

    /** True when the fake rank owns {@code permission}, by grant or through its permission group. */
    public boolean hasPerk(String permission) {
        NickSettings.FakeRank rank = settings.fakeRank();
        // A direct grant is checked first; only then is the rank's permission group asked.
        return rank.perks().contains(permission) || permissions.groupHas(rank.group(), permission);
    }

    /** The current look, recomputed at most every {@link #LOOK_CACHE_MILLIS}. */
    public FakeRankResolver.Look look() {
        long now = System.currentTimeMillis();
        FakeRankResolver.Look cached = look;
        // For example, a look resolved at time 1000 is reused while now is below 11000.
        if (cached != null && now < lookExpires) {
            return cached;
        }
        // Settings are read again on each refresh, so a configuration change shows up within one
        // cache period.
        NickSettings.FakeRank rank = settings.fakeRank();
        // The group catalog is only needed to match a configured prefix.
        FakeRankResolver.Look resolved = FakeRankResolver.resolve(rank, permissions.group(rank.group()),
                rank.prefix().isBlank() ? List.of() : permissions.groups());
        // The look is written before its expiry, so a concurrent reader may briefly see the new
        // look with the old expiry and resolve it again.
        look = resolved;
        lookExpires = now + LOOK_CACHE_MILLIS;
        return resolved;
    }
}
