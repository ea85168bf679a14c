/* Stand-in for Bukkit's PlayerLoginEvent: a player logs in (the Player object exists, not yet online); may be denied, e.g. KICK_FULL. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    private Result result;
    private Component kickMessage;

    public PlayerLoginEvent(Player player, Result result, Component kickMessage) {
        super(player);
        this.result = result;
        this.kickMessage = kickMessage;
    }

    public Result getResult() { return result; }
    public Component kickMessage() { return kickMessage; }

    public void allow() {
        this.result = Result.ALLOWED;
        this.kickMessage = Component.empty();
    }


    /** Outcome of the login. */
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
