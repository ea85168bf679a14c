/*
 * Takes command directives from the message bus and runs each one addressed to this server as the
 * console. Each payload carries a target, a command and an actor. The target is compared with this
 * server's configured id, or with its group from the server directory. Matching commands are
 * scheduled onto the main thread and logged with the actor.
 */
package net.torvaren.core.moderation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.messaging.NetworkMessage;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.shared.config.CoreConfig;

/**
 * Consumes the network command directive and runs it as the console on the server main thread.
 */
@Singleton
public final class NetExecListener {
    public static final String CHANNEL = "torvaren:netexec";

    private final TorvarenCorePlugin plugin;
    private final CoreConfig config;
    private final ServerDirectory directory;

    @Inject
    public NetExecListener(
            TorvarenCorePlugin plugin, CoreConfig config, ServerDirectory directory) {
        this.plugin = plugin;
        this.config = config;
        this.directory = directory;
    }

    /** Subscribes the directive consumer to the bus. */
    public void subscribe(MessageBus bus) {
        // Parsing and matching run on whatever thread the bus delivers on; only the dispatch and
        // its log line move to the main thread.
        bus.subscribe(
                CHANNEL,
                (NetworkMessage message) -> {
                    try {
                        JsonObject json =
                                JsonParser.parseString(message.payloadJson()).getAsJsonObject();
                        // Target, command and actor are all required. A missing one throws, and
                        // the directive is dropped with a warning.
                        String target = json.get("target").getAsString();
                        String command = json.get("command").getAsString();
                        String actor = json.get("actor").getAsString();
                        // Directives for other servers return silently, without a log entry.
                        if (!matches(target)) return;
                        // Dispatch on the main thread: command handling is not thread-safe.
                        plugin.getServer()
                                .getScheduler()
                                .runTask(
                                        plugin,
                                        () -> {
                                            plugin.getLogger()
                                                    .info("netexec by " + actor + ": " + command);
                                            // Runs with the console as sender, not as the actor
                                            // named in the directive.
                                            plugin.getServer()
                                                    .dispatchCommand(
                                                            plugin.getServer()
                                                                    .getConsoleSender(),
                                                    command);
                        });
                    } catch (RuntimeException e) {
                        plugin.getLogger()
                                .warning(
                                        "Ignoring malformed netexec message: " + e.getMessage());
                    }
                });
    }

    /** Whether the directive's target designates this server. */
    boolean matches(String target) {
        // Example: for server id "lobby-1" in group "lobby", the targets "ALL", "group:Lobby",
        // "server:lobby-1" and "Lobby-1" all match, since every comparison ignores case.
        if (target.equalsIgnoreCase("all")) return true;
        if (target.startsWith("group:")) {
            String group = target.substring("group:".length());
            // A group target matches only if the directory knows this server under its configured
            // id; if it does not, no group target matches.
            return directory.byName(config.serverId()).map(NetworkServer::group).filter(group::equalsIgnoreCase).isPresent();
        }
        // A target without the "server:" prefix is taken as a bare server id.
        String server = target.startsWith("server:") ? target.substring("server:".length()) : target;
        return server.equalsIgnoreCase(config.serverId());
    }
}
