/* Stand-in for Paper's ChatRenderer: turns a chat message into the line one viewer sees. */
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** Paper's default look: {@code <name> message}. */
    static ChatRenderer defaultRenderer() {
        return (source, name, message, viewer) -> Component.text("<").append(name).append(Component.text("> ")).append(message);
    }
}
