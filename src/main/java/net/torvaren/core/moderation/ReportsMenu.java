/*
 * Renders a ReportsView received over the moderation channel into a chest menu and opens it for a
 * staff player. Every slot first gets an inert glass pane. Each view item is then set at its own
 * slot with its icon, amount, MiniMessage name and lore, glow and optional head owner. A click
 * sends the item's action with the view's session id back through
 * ModerationChannel.sendReportsClick, or only resyncs the inventory, and closes the menu on a
 * later tick when the item asks for it.
 */
package net.torvaren.core.moderation;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.gui.ItemBuilder;
import net.torvaren.core.gui.Menu;
import net.torvaren.core.gui.MenuButton;
import net.torvaren.core.gui.MenuService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The staff reports menu, rendered from a {@link ReportsView}. Clicks on items that carry an
 * action are sent back over the moderation channel.
 */
@Singleton
public final class ReportsMenu {

    private final TorvarenCorePlugin plugin;
    private final MenuService menus;
    private final ModerationChannel channel;

    @Inject
    public ReportsMenu(TorvarenCorePlugin plugin, MenuService menus, ModerationChannel channel) {
        this.plugin = plugin;
        this.menus = menus;
        this.channel = channel;
    }

    /** Builds and opens the menu from the view. */
    public void open(Player staff, ReportsView view) {
        MiniMessage mini = MiniMessage.miniMessage();
        // The row count has already been clamped to 1..6 by the ReportsView constructor.
        Menu menu = new Menu(mini.deserialize(view.title()), view.rows());

        ItemStack pane = ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE)
                .name(Component.space())
                .build();
        for (int slot = 0; slot < menu.size(); slot++) {
            menu.button(slot, new MenuButton(pane, context -> context.player().updateInventory()));
        }

        for (ReportsView.Item item : view.items()) {
            Material material = Material.matchMaterial(item.icon());
            ItemBuilder builder = ItemBuilder.of(material != null && material.isItem()
                            ? material
                            : Material.PAPER)
                    .amount(item.amount())
                    .name(mini.deserialize(item.name()))
                    .lore(item.lore().stream().map(mini::deserialize).toList())
                    .glow(item.glow());
            // The owner is the online player when present, otherwise the offline player for that
            // UUID, so offline players still get a head.
            item.skull().ifPresent(uuid -> {
                Player online = plugin.getServer().getPlayer(uuid);
                builder.skullOwner(online != null ? online : plugin.getServer().getOfflinePlayer(uuid));
            });
            // The click captures the view as well as the item, so the action goes out with the
            // session of the view that was opened.
            menu.button(item.slot(), new MenuButton(builder.build(), context -> click(context.player(), view, item)));
        }
        menus.open(staff, menu);
    }

    private void click(Player staff, ReportsView view, ReportsView.Item item) {
        if (item.clickable()) {
            channel.sendReportsClick(staff, view.session(), item.action());
        } else {
            // Items without an action only resync the inventory.
            staff.updateInventory();
        }
        // The close runs whether or not the item had an action, and it is deferred to a later
        // tick.
        if (item.close()) {
            plugin.getServer().getScheduler().runTask(plugin, staff::closeInventory);
        }
    }
}
