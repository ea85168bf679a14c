/* Stand-in for Paper's AsyncChatEvent: a player's chat message off the main thread; the renderer builds each viewer's line. */
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private Component message;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }
    public Component message() { return message; }
    /**
     * Both setters here store null as given, whereas Paper's reject a null message or renderer.
     */
    public void message(Component message) { this.message = message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
