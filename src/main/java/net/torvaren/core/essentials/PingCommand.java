/*
 * Reports one player's current ping to the sender, classed as good, fair or poor. After the
 * permission check a console sender must name a target, and support.target resolves the player
 * from the first argument under the "others" permission. The ping is rendered with a
 * quality-specific message, then embedded as a component in the self or other message depending on
 * whether sender and target are the same. quality is static and package-visible so PingTestCommand
 * grades its results with the same thresholds.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /ping} — what the server has measured for a connection, right now. */
@Singleton
public final class PingCommand implements TabExecutor {

    /** Pings below this count as good. */
    private static final int GOOD = 80;
    /** Pings below this count as fair; anything higher is poor. */
    private static final int FAIR = 160;

    private final EssentialsSupport support;

    @Inject
    public PingCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!support.allowed(sender, EssentialsFeature.PING.permission())) {
            return true;
        }
        if (args.length == 0 && !(sender instanceof Player)) {
            support.send(sender, "essentials.ping.usage");
            return true;
        }
        Optional<Player> target = support.target(sender, args, 0, EssentialsFeature.PING.permission("others"));
        if (target.isEmpty()) {
            return true;
        }
        Player player = target.get();
        // The ping is read once, so the number shown and the grade chosen from it always agree.
        int ms = player.getPing();
        Component figure = support.render(sender, "essentials.ping." + quality(ms),
                Placeholder.unparsed("ms", String.valueOf(ms)));
        if (EssentialsSupport.same(sender, player)) {
            support.send(sender, "essentials.ping.self", Placeholder.component("ping", figure));
        } else {
            support.send(sender, "essentials.ping.other",
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.component("ping", figure));
        }
        return true;
    }

    /**
     * Both thresholds are exclusive upper bounds: 79 is good, 80 and 159 are fair, 160 and above
     * are poor; a negative value falls into good.
     */
    static String quality(int ping) {
        return ping < GOOD ? "good" : ping < FAIR ? "fair" : "poor";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Name suggestions go only to senders with the "others" permission, the same permission
        // support.target is given in onCommand.
        if (args.length == 1 && sender.hasPermission(EssentialsFeature.PING.permission("others"))) {
            return support.names(sender, args[0]);
        }
        return List.of();
    }
}
