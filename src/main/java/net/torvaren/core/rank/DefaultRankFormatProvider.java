/*
 * The rank shown when no rank plugin answers: the localized rank.admin-prefix for holders of
 * torvaren.rank.admin and rank.default-prefix for everyone else, rendered in the player's own
 * language. The permission is read through PermissionSnapshots, so chat threads can ask too. The
 * name colour is the last colour of the raw prefix text, gray without one; there is no suffix and
 * no chat colour, and admins sort above everyone else.
 */
package net.torvaren.core.rank;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.permission.CorePermissions;
import net.torvaren.core.permission.PermissionSnapshots;
import net.torvaren.shared.text.PrefixStyle;

import org.bukkit.entity.Player;

/** Ranks from the locale files and the admin permission. */
public final class DefaultRankFormatProvider implements RankFormatProvider {

    private static final String DEFAULT_PREFIX_KEY = "rank.default-prefix";
    private static final String ADMIN_PREFIX_KEY = "rank.admin-prefix";

    private final LocaleService locale;
    private final PermissionSnapshots snapshots;
    private final ProfileService profiles;

    public DefaultRankFormatProvider(LocaleService locale, PermissionSnapshots snapshots, ProfileService profiles) {
        this.locale = locale;
        this.snapshots = snapshots;
        this.profiles = profiles;
    }

    @Override
    public Component prefix(Player player) {
        return locale.render(key(player), PlayerLocales.of(player, profiles));
    }

    @Override
    public Component suffix(Player player) {
        return Component.empty();
    }

    @Override
    public TextColor chatColor(Player player) {
        return null;
    }

    @Override
    public NamedTextColor nameColor(Player player) {
        return PrefixStyle.lastColor(locale.raw(key(player), PlayerLocales.of(player, profiles)))
                .map(PrefixStyle::nearest)
                .orElse(NamedTextColor.GRAY);
    }

    @Override
    public int weight(Player player) {
        return admin(player) ? 1 : 0;
    }

    private String key(Player player) {
        return admin(player) ? ADMIN_PREFIX_KEY : DEFAULT_PREFIX_KEY;
    }

    private boolean admin(Player player) {
        return snapshots.has(player, CorePermissions.RANK_ADMIN);
    }
}
