/*
 * Opens another player's main inventory or ender chest for the sender through InventoryWatch,
 * which decides whether the opened view can be edited. onCommand maps the command name to a
 * feature and checks the base permission. It then checks the argument count, the "others"
 * permission for ender chests, the target lookup and a self-target before opening anything.
 * Editability comes only from the viewer's "modify" permission, and the confirmation message key
 * is the feature key plus ".opened" or ".view-only". Tab completion offers player names for the
 * single argument.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** {@code /invsee} and {@code /enderchest} — inspect another player's inventory. */
@Singleton
public final class InventoryCommand implements TabExecutor {

    private final EssentialsSupport support;
    private final InventoryWatch watch;

    @Inject
    public InventoryCommand(EssentialsSupport support, InventoryWatch watch) {
        this.support = support;
        this.watch = watch;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any command name other than "enderchest" is handled as invsee, so both commands share
        // this one executor.
        boolean enderchest = command.getName().equalsIgnoreCase("enderchest");
        EssentialsFeature feature = enderchest ? EssentialsFeature.ENDERCHEST : EssentialsFeature.INVSEE;
        Optional<Player> self = support.self(sender);
        if (self.isEmpty() || !support.allowed(sender, feature.permission())) {
            return true;
        }
        Player viewer = self.get();
        // Invsee needs exactly one name, while enderchest accepts zero or one; for example
        // "/invsee" and "/enderchest a b" both get the usage message.
        if (args.length > 1 || (!enderchest && args.length == 0)) {
            support.send(viewer, "essentials.invsee.usage");
            return true;
        }
        // With no argument the sender's own ender chest opens, always editable and without the
        // "others" check.
        if (enderchest && args.length == 0) {
            watch.open(viewer, viewer.getEnderChest(), true);
            return true;
        }
        if (enderchest && !support.allowed(viewer, feature.permission("others"))) {
            return true;
        }
        Optional<Player> target = support.find(viewer, args[0]);
        if (target.isEmpty()) {
            support.send(viewer, "general.player-not-found", Placeholder.unparsed("player", args[0]));
            return true;
        }
        Player owner = target.get();
        // Naming oneself reuses the own-ender-chest path for enderchest, while invsee only answers
        // with the self message and opens nothing.
        if (owner.equals(viewer)) {
            if (enderchest) {
                watch.open(viewer, viewer.getEnderChest(), true);
            } else {
                support.send(viewer, "essentials.invsee.self");
            }
            return true;
        }
        // Without the modify permission the inventory is opened view-only.
        boolean editable = viewer.hasPermission(feature.permission("modify"));
        watch.open(viewer, enderchest ? owner.getEnderChest() : owner.getInventory(), editable);
        String key = "essentials." + feature.key() + (editable ? ".opened" : ".view-only");
        support.send(viewer, key, Placeholder.unparsed("player", owner.getName()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean enderchest = command.getName().equalsIgnoreCase("enderchest");
        // Names are suggested only for the first argument, and for enderchest only to senders
        // holding the "others" permission, matching the check in onCommand.
        if (args.length == 1 && (!enderchest || sender.hasPermission(EssentialsFeature.ENDERCHEST.permission("others")))) {
            return support.names(sender, args[0]);
        }
        return List.of();
    }
}
