/*
 * Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: the base of
 * an expansion that answers %<identifier>_<params>%. register/unregister put it into and take it
 * out of the stand-in registry (net.torvaren.stubs.papi.PlaceholderApiStandIn).
 */
package me.clip.placeholderapi.expansion;

import net.torvaren.stubs.papi.PlaceholderApiStandIn;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** Whether the expansion may register now. */
    public boolean canRegister() {
        return true;
    }

    /** The value of {@code %identifier_params%} for the player (may be null), or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers the expansion; false when it may not register or its identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderApiStandIn.register(this);
    }

    /** Removes the expansion; false when it was not registered. */
    public boolean unregister() {
        return PlaceholderApiStandIn.unregister(this);
    }
}
