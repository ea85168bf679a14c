/*
 * Chooses a player's effective locale: the profile's language tag when the cached profile opts in,
 * otherwise the client-reported locale.
 */
package net.torvaren.core.locale;

import java.util.Locale;

import net.torvaren.api.profile.ProfileService;

import org.bukkit.entity.Player;

/** Resolves one player locale with an explicit opt-in profile override and client fallback. */
public final class PlayerLocales {
    private PlayerLocales() {
        throw new AssertionError();
    }

    /**
     * Uses the cached profile locale only when the player has enabled the locale override setting;
     * otherwise the client locale.
     */
    public static Locale of(Player player, ProfileService profiles) {
        // Only the cached profile is read. With no cached profile, a missing setting, or any value
        // other than "true" (in any case), the client locale is used.
        return profiles.getCached(player.getUniqueId())
                .filter(profile -> Boolean.parseBoolean(
                        profile.getSettings().get("locale-override")))
                .map(profile -> Locale.forLanguageTag(profile.getLocale()))
                .orElseGet(player::locale);
    }
}
