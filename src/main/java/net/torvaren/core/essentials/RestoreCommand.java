/*
 * Heals or feeds one player, chosen by support.target from the first argument under the feature's
 * "others" permission. The command name picks the feature, with any name other than "heal" treated
 * as feed. Healing restores health to the max health attribute and clears fire ticks, freeze ticks
 * and harmful potion effects. Both features then fill food and saturation and clear exhaustion, so
 * heal also feeds. The target always gets the ".self" message, and a different sender also gets
 * ".other".
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectTypeCategory;

/** {@code /heal} and {@code /feed} — restore a player's health and hunger. */
@Singleton
public final class RestoreCommand implements TabExecutor {

    private static final int FULL_FOOD = 20;

    private final EssentialsSupport support;

    @Inject
    public RestoreCommand(EssentialsSupport support) {
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        EssentialsFeature feature = command.getName().equalsIgnoreCase("heal")
                ? EssentialsFeature.HEAL : EssentialsFeature.FEED;
        if (!support.allowed(sender, feature.permission())) {
            return true;
        }
        Optional<Player> target = support.target(sender, args, 0, feature.permission("others"));
        if (target.isEmpty()) {
            return true;
        }
        Player player = target.get();
        String key = "essentials." + feature.key();
        // A dead target is left unchanged, and both commands report it with the same message key.
        if (player.isDead()) {
            // A dead player cannot be fed or healed.
            support.send(sender, "essentials.heal.dead", Placeholder.unparsed("player", player.getName()));
            return true;
        }
        if (feature == EssentialsFeature.HEAL) {
            // Health is set to the attribute's value including its modifiers; when the player has
            // no such attribute 20.0 is used.
            AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
            player.setHealth(health == null ? 20.0 : health.getValue());
            player.setFireTicks(0);
            player.setFreezeTicks(0);
            // Only harmful effects are removed.
            for (PotionEffect effect : player.getActivePotionEffects()) {
                if (effect.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) {
                    player.removePotionEffect(effect.getType());
                }
            }
        }
        player.setFoodLevel(FULL_FOOD);
        // Saturation gets the same value as the food level, 20, and exhaustion starts again from
        // zero.
        player.setSaturation(FULL_FOOD);
        player.setExhaustion(0.0f);

        // The target is told even when the console or another player ran the command.
        support.send(player, key + ".self");
        if (!EssentialsSupport.same(sender, player)) {
            support.send(sender, key + ".other", Placeholder.unparsed("player", player.getName()));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Same name rule as onCommand, so suggestions follow the "others" permission of whichever
        // command was typed.
        EssentialsFeature feature = command.getName().equalsIgnoreCase("heal")
                ? EssentialsFeature.HEAL : EssentialsFeature.FEED;
        if (args.length == 1 && sender.hasPermission(feature.permission("others"))) {
            return support.names(sender, args[0]);
        }
        return List.of();
    }
}
