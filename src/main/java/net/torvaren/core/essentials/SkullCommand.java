/*
 * Gives the sender a player head for themselves, for an online player, or for any valid username.
 * An online owner's existing profile is used at once. Otherwise a profile is created by name and
 * completed on an async task, and a main-thread task then gives the head or reports the name as
 * unknown. give builds the head item, attaches the profile through SkullMeta and drops whatever
 * does not fit in the inventory.
 */
package net.torvaren.core.essentials;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * {@code /skull} — get a player's head.
 *
 * <p>An owner who is online is used directly; only an owner who is not online is looked up, and
 * only asynchronously.
 */
@Singleton
public final class SkullCommand implements TabExecutor {

    /** What a Mojang username may contain; checked before it goes near the network. */
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private final EssentialsSupport support;

    @Inject
    public SkullCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Optional<Player> self = support.self(sender);
        if (self.isEmpty() || !support.allowed(sender, EssentialsFeature.SKULL.permission())) {
            return true;
        }
        Player player = self.get();
        // More than one argument is a usage error, and no argument gives the sender their own
        // head.
        if (args.length > 1) {
            support.send(player, "essentials.skull.usage");
            return true;
        }
        if (args.length == 0) {
            give(player, player.getPlayerProfile(), player.getName());
            return true;
        }
        String name = args[0];
        // The pattern must match the whole argument, 1 to 16 letters, digits or underscores, so
        // "Steve_1" passes while "a-b" or a 17-character name is rejected before any lookup.
        if (!NAME.matcher(name).matches()) {
            support.send(player, "essentials.skull.invalid", Placeholder.unparsed("player", name));
            return true;
        }
        // Someone on this server needs no lookup at all.
        Optional<Player> online = support.find(player, name).filter(found -> found.getName().equalsIgnoreCase(name));
        if (online.isPresent()) {
            give(player, online.get().getPlayerProfile(), online.get().getName());
            return true;
        }
        // Otherwise the UUID and skin are fetched off the main thread, and the head is put in the
        // inventory back on it.
        support.send(player, "essentials.skull.loading", Placeholder.unparsed("player", name));
        // The profile is created on the main thread, completed on the async task, and read back in
        // the main-thread task that runs once completion has returned.
        PlayerProfile profile = support.plugin().getServer().createProfile(name);
        support.plugin().getServer().getScheduler().runTaskAsynchronously(support.plugin(), () -> {
            boolean found = complete(profile);
            support.plugin().getServer().getScheduler().runTask(support.plugin(), () -> {
                // The sender may have left during the lookup, in which case nothing is given or
                // sent.
                if (!player.isOnline()) {
                    return;
                }
                if (found) {
                    // The completed profile's name is preferred for the message, falling back to
                    // the typed name when the profile has none.
                    give(player, profile, profile.getName() == null ? name : profile.getName());
                } else {
                    support.send(player, "essentials.skull.unknown", Placeholder.unparsed("player", name));
                }
            });
        });
        return true;
    }

    private static boolean complete(PlayerProfile profile) {
        try {
            // A profile counts as found only if completion reports success and an ID was filled
            // in; any runtime exception is treated as not found.
            return profile.complete(true) && profile.getId() != null;
        } catch (RuntimeException e) {
            return false; // an unknown name can throw or come back empty, depending on the API
        }
    }

    private void give(Player player, PlayerProfile profile, String name) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta meta) {
            meta.setPlayerProfile(profile);
            head.setItemMeta(meta);
        }
        // addItem returns the stacks it could not place; each is dropped at the player's location,
        // so a full inventory does not lose the head.
        player.getInventory().addItem(head).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        support.send(player, "essentials.skull.given", Placeholder.unparsed("player", name));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return args.length == 1 ? support.names(sender, args[0]) : List.of();
    }
}
