/* Part of the stand-in Paper server: the Messenger, incoming and outgoing plugin channels per plugin. */
package net.torvaren.stubs.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class StandInMessenger implements Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // The channel name is not checked here. Bukkit's messenger rejects malformed or reserved
        // channel names.
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).add(channel);
    }

    @Override public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        for (Incoming existing : incoming) {
            if (existing.plugin == plugin && existing.channel.equals(channel) && existing.listener == listener) {
                throw new IllegalArgumentException("This registration already exists");
            }
        }
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(i -> i.plugin == plugin); }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }


    /** A message arriving from the proxy through the player's connection. Returns how many listeners got it. */
    int deliver(Player player, String channel, byte[] message) {
        int count = 0;
        for (Incoming registration : incoming) {
            if (!registration.channel.equals(channel) || !registration.plugin.isEnabled()) continue;
            count++;
            try {
                registration.listener.onPluginMessageReceived(channel, player, message);
            } catch (Throwable t) {
                registration.plugin.getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass incoming plugin message to " + registration.plugin.getName(), t);
            }
        }
        return count;
    }
}
