/*
 * Replaces the MOTD of the server-list ping reply with text built by GameStateParser.motd from the
 * shared game state and its free-form text. It runs at LOWEST priority, so it runs before other
 * ping listeners, and those can still change the MOTD afterwards.
 */
package net.torvaren.core.network;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.kyori.adventure.text.Component;
import net.torvaren.api.server.GameState;
import net.torvaren.core.config.GameStateSettings;
import net.torvaren.shared.status.GameStateParser;
import net.torvaren.shared.status.SimpleGameStateService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Writes the current game state into the server-list MOTD.
 *
 * <p>The MOTD is one reply for everybody who pings, not a per-player message.
 */
@Singleton
public final class GameStateMotdListener implements Listener {

    private final SimpleGameStateService gameState;
    private final GameStateSettings settings;

    @Inject
    public GameStateMotdListener(SimpleGameStateService gameState, GameStateSettings settings) {
        this.gameState = gameState;
        this.settings = settings;
    }

    /** Replaces the MOTD when enabled and the state is known. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPing(PaperServerListPingEvent event) {
        GameState state = gameState.state();
        // Returning here leaves the MOTD untouched, so a disabled setting or an UNKNOWN state
        // never overwrites the reply.
        if (!settings.writeMotd() || state == GameState.UNKNOWN) {
            return;
        }
        event.motd(Component.text(GameStateParser.motd(state, gameState.stateText())));
    }
}
