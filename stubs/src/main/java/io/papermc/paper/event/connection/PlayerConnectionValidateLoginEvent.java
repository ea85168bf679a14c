/* Stand-in for Paper's PlayerConnectionValidateLoginEvent: the last check of a login; a kick message denies it. */
package io.papermc.paper.event.connection;

import io.papermc.paper.connection.PlayerConnection;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

public class PlayerConnectionValidateLoginEvent extends Event {
    private final PlayerConnection connection;
    private Component kickMessage;

    public PlayerConnectionValidateLoginEvent(PlayerConnection connection, Component kickMessage) {
        this.connection = connection;
        this.kickMessage = kickMessage;
    }

    public PlayerConnection getConnection() { return connection; }
    public boolean isAllowed() { return kickMessage == null; }
    public Component getKickMessage() { return kickMessage; }
}
