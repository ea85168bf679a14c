/*
 * Runs a timed ping test on a player. onCommand checks permission and target, refuses a second
 * test from the same sender, and start schedules a repeating main-thread task that records the
 * target's ping into a PingStats on each run. When the duration is reached the task stops itself
 * and finish reports average, lowest, peak, spread and sample count, each graded by
 * PingCommand.quality. The task also stops early if the target goes offline. The running map,
 * keyed by sender, is what stop uses to find and cancel the task. Player senders see a progress
 * bar in the action bar while it runs.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** {@code /pingtest} — samples a connection over a while and reports how steady it actually was. */
@Singleton
public final class PingTestCommand implements TabExecutor {

    private static final int BAR_SEGMENTS = 20;

    private final EssentialsSupport support;
    /** testing player -&gt; the task driving their test. */
    private final Map<UUID, BukkitTask> running = new ConcurrentHashMap<>();
    /** read from config on first use. */
    private volatile int seconds = -1;

    @Inject
    public PingTestCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!support.allowed(sender, EssentialsFeature.PINGTEST.permission())) {
            return true;
        }
        if (args.length == 0 && !(sender instanceof Player)) {
            support.send(sender, "essentials.pingtest.usage");
            return true;
        }
        Optional<Player> target = support.target(sender, args, 0, EssentialsFeature.PINGTEST.permission("others"));
        if (target.isEmpty()) {
            return true;
        }
        // Players are keyed by their own UUID while every non-player sender shares one fixed key,
        // so the console can run only one test at a time.
        UUID key = sender instanceof Player player ? player.getUniqueId() : UUID.nameUUIDFromBytes(new byte[0]);
        if (running.containsKey(key)) {
            support.send(sender, "essentials.pingtest.running");
            return true;
        }
        start(sender, key, target.get());
        return true;
    }

    private void start(CommandSender sender, UUID key, Player target) {
        int duration = duration();
        PingStats stats = new PingStats();
        support.send(sender, "essentials.pingtest.started",
                Placeholder.unparsed("player", target.getName()),
                Placeholder.unparsed("seconds", String.valueOf(duration)));

        // A one-element array gives the lambda a counter it can increment, since captured locals
        // must be effectively final.
        int[] elapsed = {0};
        // The first run comes after 20 ticks and then one every 20, one sample each; with a
        // duration of 10 the test ends on the tenth run. The put into running below happens before
        // the first run, because that run is at least 20 ticks later on the same main thread.
        BukkitTask task = support.plugin().getServer().getScheduler().runTaskTimer(support.plugin(), () -> {
            // A target who left ends the test without a result; the sender is told and the samples
            // gathered so far are discarded.
            if (!target.isOnline()) {
                stop(key);
                support.send(sender, "essentials.pingtest.gone",
                        Placeholder.unparsed("player", target.getName()));
                return;
            }
            // PingStats drops negative pings, so the sample count can end up lower than the number
            // of runs.
            stats.add(target.getPing());
            elapsed[0]++;
            if (sender instanceof Player viewer) {
                viewer.sendActionBar(support.render(viewer, "essentials.pingtest.progress",
                        Placeholder.component("bar", bar(elapsed[0], duration)),
                        Placeholder.unparsed("elapsed", String.valueOf(elapsed[0])),
                        Placeholder.unparsed("seconds", String.valueOf(duration)),
                        Placeholder.unparsed("ping", String.valueOf(target.getPing()))));
            }
            // Once elapsed reaches the duration the task is removed and cancelled before the
            // report, so the same sender can start a new test right after.
            if (elapsed[0] >= duration) {
                stop(key);
                finish(sender, target, stats, duration);
            }
        }, 20L, 20L);
        running.put(key, task);
    }

    private void finish(CommandSender sender, Player target, PingStats stats, int duration) {
        // Average, lowest and peak are graded separately, so each can carry a different quality
        // message.
        support.send(sender, "essentials.pingtest.result",
                Placeholder.unparsed("player", target.getName()),
                Placeholder.unparsed("seconds", String.valueOf(duration)),
                Placeholder.component("average", quality(sender, stats.average())),
                Placeholder.component("lowest", quality(sender, stats.lowest())),
                Placeholder.component("peak", quality(sender, stats.peak())),
                Placeholder.unparsed("spread", String.valueOf(stats.spread())),
                Placeholder.unparsed("samples", String.valueOf(stats.count())));
        support.send(sender, "essentials.pingtest.note");
    }

    private Component quality(CommandSender sender, int ping) {
        return support.render(sender, "essentials.ping." + PingCommand.quality(ping),
                Placeholder.unparsed("ms", String.valueOf(ping)));
    }

    private void stop(UUID key) {
        BukkitTask task = running.remove(key);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The configured duration is read from config.yml on first use and cached; until then the
     * field holds -1.
     */
    private int duration() {
        if (seconds < 0) {
            Path config = support.plugin().getDataFolder().toPath().resolve("config.yml");
            seconds = EssentialsSettings.pingTestSeconds(config);
        }
        return seconds;
    }

    private static Component bar(int elapsed, int duration) {
        // Rounds the completed fraction to 20 segments; for example 1 of 30 seconds gives 0.67,
        // rounded to 1 filled segment, and 15 of 30 gives 10.
        int filled = (int) Math.round((double) elapsed / duration * BAR_SEGMENTS);
        return Component.text("|".repeat(filled), NamedTextColor.AQUA)
                .append(Component.text("|".repeat(BAR_SEGMENTS - filled), NamedTextColor.DARK_GRAY));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && sender.hasPermission(EssentialsFeature.PINGTEST.permission("others"))) {
            return support.names(sender, args[0]);
        }
        return List.of();
    }
}
