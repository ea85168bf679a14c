/* Stand-in for Paper's PlayerClientOptionsChangeEvent: a player's client settings (locale ...) changed. */
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerClientOptionsChangeEvent extends PlayerEvent {
    private final String locale;

    public PlayerClientOptionsChangeEvent(Player player, String locale) {
        super(player);
        this.locale = locale;
    }

    /** The client locale as the client names it, e.g. "en_us". */
    public String getLocale() { return locale; }
}
