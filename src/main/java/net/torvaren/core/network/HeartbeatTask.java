/*
 * Builds a Heartbeat snapshot of this server and hands it to NetworkStatusService.publish on the
 * injected executor. Each run first lets detectState update the shared game state from a
 * configured placeholder. It then reads the player count, TPS, tick time, memory, uptime and
 * version, and finally the state that the first step may just have changed. Only the publish call
 * moves to the executor; everything else is read on the thread that runs the task.
 */
package net.torvaren.core.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ExecutorService;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.config.GameStateSettings;
import net.torvaren.core.vanish.VanishService;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.status.GameStateParser;
import net.torvaren.shared.status.Heartbeat;
import net.torvaren.shared.status.NetworkStatusService;
import net.torvaren.shared.status.SimpleGameStateService;
import net.torvaren.shared.text.TextFormatter;

import org.bukkit.Server;

/**
 * Publishes this server's snapshot.
 *
 * <p>The inputs are read where the task runs, and the publish is handed to the executor so it
 * does not block the caller.
 */
@Singleton
public final class HeartbeatTask implements Runnable {

    /**
     * Divisor that turns the byte counts from Runtime into whole mebibytes; integer division drops
     * the remainder, so 1.5 MiB in use reports as 1.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    private final CoreConfig config;
    private final ExecutorService executor;
    private final TorvarenCorePlugin plugin;
    private final SimpleGameStateService gameState;
    private final GameStateSettings settings;
    private final TextFormatter formatter;
    private final VanishService vanish;
    private final NetworkStatusService status;

    @Inject
    public HeartbeatTask(TorvarenCorePlugin plugin, NetworkStatusService status, CoreConfig config, ExecutorService executor,
                         SimpleGameStateService gameState, GameStateSettings settings,
                         TextFormatter formatter, VanishService vanish) {
        this.vanish = vanish;
        this.plugin = plugin;
        this.status = status;
        this.config = config;
        this.executor = executor;
        this.gameState = gameState;
        this.settings = settings;
        this.formatter = formatter;
    }

    @Override
    public void run() {
        // Runs before the snapshot is built, so the state name and text placed in it already
        // reflect the latest placeholder value.
        detectState();
        Server server = plugin.getServer();
        Runtime runtime = Runtime.getRuntime();
        // TPS is the first entry of getTPS, capped at 20. Used memory is the total heap minus the
        // free heap, so 3072 MB total with 1024 MB free gives 2048. Uptime is the JVM uptime in
        // whole seconds, and the timestamp is the wall-clock time in milliseconds.
        Heartbeat heartbeat = new Heartbeat(
                config.serverId(),
                vanish.visibleCount(null),
                server.getMaxPlayers(),
                Math.min(20.0D, server.getTPS()[0]),
                server.getAverageTickTime(),
                (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB,
                runtime.maxMemory() / BYTES_PER_MB,
                ManagementFactory.getRuntimeMXBean().getUptime() / 1000L,
                server.getMinecraftVersion(),
                System.currentTimeMillis(),
                gameState.state().name(),
                gameState.stateText());
        // The snapshot is built completely before the hand-off, so the executor thread only runs
        // the publish call and reads no server state.
        executor.execute(() -> status.publish(heartbeat));
    }

    /**
     * Reads the state placeholder and folds it into the state.
     *
     * <p>Only when the state is not set manually and a placeholder is configured; an unexpanded
     * placeholder is ignored.
     */
    private void detectState() {
        // A manually set state is never overwritten by detection, and a blank placeholder turns
        // detection off.
        if (gameState.manual() || settings.placeholder().isBlank()) {
            return;
        }
        String expanded = formatter.expandExternal(null, settings.placeholder());
        // An expansion that returns its input unchanged would otherwise be parsed as literal state
        // text.
        if (expanded.equals(settings.placeholder())) {
            return;
        }
        // The expanded value may carry formatting, so it is rendered by the formatter and
        // flattened to plain text. That same text is both parsed against the configured mapping
        // and stored as the state text.
        String text = PlainTextComponentSerializer.plainText().serialize(formatter.format(expanded));
        gameState.detected(GameStateParser.parse(text, settings.mapping()), text);
    }
}
