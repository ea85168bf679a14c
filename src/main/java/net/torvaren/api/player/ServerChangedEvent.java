/*
 * Event record for a player's move between backend servers; null server names are stored as empty
 * strings, and an empty previous server marks a first join.
 */
package net.torvaren.api.player;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired when a player moves between backend servers — or, when {@link #previousServer} is empty,
 * when the player first joins the network.
 */
public record ServerChangedEvent(
        UUID player,
        String previousServer,
        String currentServer) implements TorvarenEvent {

    public ServerChangedEvent {
        Objects.requireNonNull(player, "player");
        // A null previous server therefore also counts as joining the network.
        previousServer = previousServer == null ? "" : previousServer;
        currentServer = currentServer == null ? "" : currentServer;
    }

    /** {@code true} when the player was not connected to the network a moment ago. */
    public boolean joinedNetwork() {
        return previousServer.isEmpty();
    }
}
