/*
 * Builds a chest menu from MiniMessage text the caller supplies and opens it for a staff player.
 * Glass panes fill every slot, the target's head sits in slot 4 of the top row, entry buttons are
 * laid out by ReportMenu.slots, and a cancel button sits in the middle of the bottom row. Clicking
 * an entry sends its id with the target's UUID through ModerationChannel.sendPunish, plays a sound
 * and closes the menu on a later tick. The head and panes only resync the inventory. The class
 * keeps no state between calls beyond its injected services.
 */
package net.torvaren.core.moderation;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.gui.ItemBuilder;
import net.torvaren.core.gui.Menu;
import net.torvaren.core.gui.MenuButton;
import net.torvaren.core.gui.MenuService;
import net.torvaren.core.locale.PlayerLocales;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The staff punishment menu for a target player. The title, head and entries arrive as
 * MiniMessage text; a click on an entry sends that entry's id over the moderation channel.
 */
@Singleton
public final class PunishMenu {

    /** An entry as it appears on screen: its id, icon, display name and lore. */
    public record Entry(String id, String icon, String name, List<String> lore) {}

    /**
     * Width of a chest row, so slot n lies in row n / 9.
     */
    private static final int COLUMNS = 9;

    private final TorvarenCorePlugin plugin;
    private final MenuService menus;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final ModerationChannel channel;

    @Inject
    public PunishMenu(
            TorvarenCorePlugin plugin,
            MenuService menus,
            LocaleService locale,
            ProfileService profiles,
            ModerationChannel channel) {
        this.plugin = plugin;
        this.menus = menus;
        this.locale = locale;
        this.profiles = profiles;
        this.channel = channel;
    }

    /** Opens the punishment menu for {@code staff}, punishing {@code target}. */
    public void open(
            Player staff,
            UUID target,
            String title,
            String head,
            List<String> headLore,
            List<Entry> entries) {
        // An empty list would give ReportMenu.slots nothing to return, and getLast below would
        // have no slot to size the menu from, so no menu opens.
        if (entries.isEmpty()) {
            return;
        }
        MiniMessage mini = MiniMessage.miniMessage();
        List<Integer> slots = ReportMenu.slots(entries.size());
        // One row for the head, the rows the slots reach, and one for cancel, capped at six. For
        // 30 entries the last slot is 49, so 49 / 9 + 2 = 7 is cut to 6 rows.
        int rows = Math.min(6, slots.getLast() / COLUMNS + 2);
        Menu menu = new Menu(mini.deserialize(title), rows);

        ItemStack pane =
                ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.space()).build();
        // Every slot gets a pane first so that gaps show filler; the head, entries and cancel
        // button are set on their own slots afterwards.
        for (int slot = 0; slot < menu.size(); slot++) {
            menu.button(slot, new MenuButton(pane, context -> context.player().updateInventory()));
        }

        ItemBuilder skull = ItemBuilder.of(Material.PLAYER_HEAD);
        // Only an online target gives the head a skin; otherwise it stays a plain player head.
        Player online = plugin.getServer().getPlayer(target);
        if (online != null) {
            skull.skullOwner(online);
        }
        menu.button(
                4,
                new MenuButton(
                        skull.name(mini.deserialize(head))
                                .lore(headLore.stream().map(mini::deserialize).toList())
                                .build(),
                        context -> context.player().updateInventory()));

        // Entries stop at the first slot that reaches the bottom row, which cancel uses, and this
        // relies on slots coming back in ascending order. With 30 entries the bottom row starts at
        // 45, so the entries at 48 and 49 are not shown.
        for (int i = 0; i < entries.size() && slots.get(i) < (rows - 1) * COLUMNS; i++) {
            Entry entry = entries.get(i);
            // An unknown material name, or a material that is not an item, falls back to paper.
            Material material = Material.matchMaterial(entry.icon());
            ItemStack icon =
                    ItemBuilder.of(material != null && material.isItem() ? material : Material.PAPER)
                            .name(mini.deserialize(entry.name()))
                            .lore(entry.lore().stream().map(mini::deserialize).toList())
                            .build();
            // The lambda captures this entry and the target, so each button sends its own id.
            menu.button(slots.get(i), new MenuButton(icon, context -> choose(context.player(), target, entry)));
        }

        // Only the cancel label is localised, in the staff member's locale; all other text arrives
        // already written.
        Locale viewer = PlayerLocales.of(staff, profiles);
        menu.button(
                (rows - 1) * COLUMNS + 4,
                new MenuButton(
                        ItemBuilder.of(Material.BARRIER).name(locale.render("report.menu.cancel", viewer)).build(),
                        context -> close(context.player())));
        menus.open(staff, menu);
    }

    private void choose(Player staff, UUID target, Entry entry) {
        // choose runs from an entry's click and sends the entry id with the target UUID that open
        // captured.
        channel.sendPunish(staff, target, entry.id());
        staff.playSound(
                Sound.sound(Key.key("block.anvil.place"), Sound.Source.MASTER, 0.4f, 1.6f),
                Sound.Emitter.self());
        close(staff);
    }

    /** Closes the menu on the next tick. */
    private void close(Player player) {
        // runTask defers the close to a later tick, outside the click callback that asks for it.
        plugin.getServer().getScheduler().runTask(plugin, player::closeInventory);
    }
}
