/* Stand-in for Paper's PaperServerListPingEvent: a client pings the server list; motd, player count and sample may be changed. */
package com.destroystokyo.paper.event.server;

import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PaperServerListPingEvent extends Event implements Cancellable {
    private Component motd;
    private int numPlayers;
    private int maxPlayers;
    private final List<ListedPlayerInfo> listedPlayers;
    private boolean cancelled;

    public PaperServerListPingEvent(Component motd, int numPlayers, int maxPlayers, List<ListedPlayerInfo> listedPlayers) {
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
        this.listedPlayers = listedPlayers;
    }

    public Component motd() { return motd; }
    public void motd(Component motd) { this.motd = motd; }
    public int getNumPlayers() { return numPlayers; }
    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    /** Mutable sample of the player list. */
    public List<ListedPlayerInfo> getListedPlayers() { return listedPlayers; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /** One player shown in the ping's sample. */
    public record ListedPlayerInfo(String name, UUID id) {}
}
