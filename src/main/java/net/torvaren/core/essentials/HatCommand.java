/*
 * Puts what the sender holds in the main hand on their head, swapping it with the helmet they
 * wore, which goes into the hand. An empty hand only gets a message.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** {@code /hat} — wear the held item. */
@Singleton
public final class HatCommand implements TabExecutor {

    private final EssentialsSupport support;

    @Inject
    public HatCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Optional<Player> self = support.self(sender);
        if (self.isEmpty() || !support.allowed(sender, EssentialsFeature.HAT.permission())) {
            return true;
        }
        PlayerInventory inventory = self.get().getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType().isAir()) {
            support.send(sender, "essentials.hat.empty");
            return true;
        }
        inventory.setItemInMainHand(inventory.getHelmet());
        inventory.setHelmet(hand);
        support.send(sender, "essentials.hat.done");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
