/* Stand-in for Bukkit's ServerCommandEvent: the console runs a command line (without slash). */
package org.bukkit.event.server;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event implements Cancellable {
    private String command;
    private boolean cancelled;

    public ServerCommandEvent(String command) {
        super();
        this.command = command;
    }

    public String getCommand() { return command; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
