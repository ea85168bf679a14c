/*
 * Builds the /list reply from three parts. The first is a count of non-vanished players against
 * the server maximum. The second is a comma-separated line of names. The third is a total of
 * players across online network servers, taken from NetworkStatusService. Players are copied from
 * the online collection, sorted by name ignoring case, and split by the vanish check. Vanished
 * players are left out of the count and appear in the names only for senders allowed to see them.
 * The names line is skipped when empty, and the network line when the total is zero.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.server.ServerStatus;
import net.torvaren.shared.status.NetworkStatusService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /list} — who is on this server, and the rest of the network. */
@Singleton
public final class ListCommand implements TabExecutor {

    private final EssentialsSupport support;
    private final NetworkStatusService status;

    @Inject
    public ListCommand(EssentialsSupport support, NetworkStatusService status) {
        this.support = support;
        this.status = status;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!support.allowed(sender, EssentialsFeature.LIST.permission())) {
            return true;
        }
        List<Component> names = new ArrayList<>();
        int visible = 0;
        // The online collection is copied into a list so it can be sorted; for example "bob",
        // "Alice", "carl" come out as Alice, bob, carl.
        List<Player> players = new ArrayList<>(support.plugin().getServer().getOnlinePlayers());
        players.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
        for (Player player : players) {
            boolean vanished = support.vanish().vanished(player);
            if (!vanished) {
                // Only non-vanished players are counted, so a sender who can see vanished names
                // gets a count lower than the number of names listed.
                visible++;
                names.add(Component.text(player.getName(), NamedTextColor.WHITE));
            } else if (support.canSee(sender, player)) {
                // Vanished players are shown to those who may see them as an italic, faded "(V)".
                names.add(Component.text(player.getName() + " (V)", NamedTextColor.GRAY)
                        .decorate(TextDecoration.ITALIC));
            }
        }
        support.send(sender, "essentials.list.here",
                Placeholder.unparsed("count", String.valueOf(visible)),
                Placeholder.unparsed("max", String.valueOf(support.plugin().getServer().getMaxPlayers())));
        if (!names.isEmpty()) {
            // The leading space indents the names line under the count message, with dark gray
            // commas between names.
            sender.sendMessage(Component.text(" ").append(Component.join(
                    JoinConfiguration.separator(Component.text(", ", NamedTextColor.DARK_GRAY)), names)));
        }
        // Only servers reporting online contribute; an empty status list or all servers offline
        // give zero and suppress the network line.
        int network = status.statuses().stream().filter(ServerStatus::online)
                .mapToInt(ServerStatus::players).sum();
        if (network > 0) {
            support.send(sender, "essentials.list.network", Placeholder.unparsed("count", String.valueOf(network)));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
