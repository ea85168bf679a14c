/* Stand-in for Bukkit's AsyncPlayerPreLoginEvent: a connecting player before login, off the main thread; listeners may deny it. */
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

/**
 * No connecting address and no allow(), unlike Bukkit's event; only disallow moves the result off
 * ALLOWED.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    private PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(PlayerProfile profile) {
        super(true);
        this.profile = profile;
    }

    public String getName() { return profile.getName(); }
    public UUID getUniqueId() { return profile.getId(); }
    public PlayerProfile getPlayerProfile() { return profile; }
    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }


    /** Outcome of the pre-login. */
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
