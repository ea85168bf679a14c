/*
 * Moves a player to another server of the network by sending the proxy a BungeeCord Connect
 * request through that player's connection, the same request NetworkMenu sends (the channel is
 * registered in onEnable). The send happens on the main thread: at once when called there,
 * otherwise on the next tick. The answer is false when the player is not online on this server,
 * and true once the request is sent; whether the proxy moves them is not known here.
 */
package net.torvaren.core.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.shared.status.SelectingConnector;

import org.bukkit.entity.Player;

/** The {@link SelectingConnector.Transport} of a Paper server behind a BungeeCord-style proxy. */
public final class PaperConnectorTransport implements SelectingConnector.Transport {

    private final TorvarenCorePlugin plugin;

    public PaperConnectorTransport(TorvarenCorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<Boolean> connect(UUID player, String serverName) {
        // A failure while sending completes the future exceptionally instead of leaving it open.
        return CompletableFuture.supplyAsync(() -> send(player, serverName), task -> {
            if (plugin.getServer().isPrimaryThread()) {
                task.run();
            } else {
                plugin.getServer().getScheduler().runTask(plugin, task);
            }
        });
    }

    private boolean send(UUID player, String serverName) {
        Player online = plugin.getServer().getPlayer(player);
        if (online == null) {
            return false;
        }
        // Two modified-UTF strings: the subchannel, then the target server.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("Connect");
            out.writeUTF(serverName);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        online.sendPluginMessage(plugin, NetworkMenu.CHANNEL, bytes.toByteArray());
        return true;
    }
}
