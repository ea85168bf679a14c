/*
 * Builds and opens the reason picker a player sees when reporting another player. All text comes
 * from LocaleService in the reporter's locale, with the target's name inserted unparsed and each
 * reason name parsed as MiniMessage. The layout has glass panes everywhere, the target's head in
 * slot 4, reasons placed by slots, and cancel in the middle of the bottom row. A click on a reason
 * sends its id with the target's UUID through ModerationChannel.sendReport, plays a sound and
 * closes the menu on a later tick. PunishMenu also calls slots, so changing that layout moves both
 * menus.
 */
package net.torvaren.core.moderation;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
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
 * The reason menu a reporter sees for a target player. A click on a reason sends that reason's
 * id over the moderation channel.
 */
@Singleton
public final class ReportMenu {

    /** A reason as it appears on screen: its id, display name and icon material. */
    public record Reason(String id, String name, String icon) {}

    private static final int COLUMNS = 9;
    /**
     * Most slots a row holds in the wide layout, which leaves one pane column on each side.
     */
    private static final int WIDE_ROW = 7;

    private final TorvarenCorePlugin plugin;
    private final MenuService menus;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final ModerationChannel channel;

    @Inject
    public ReportMenu(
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

    /** Opens the reason menu for {@code reporter}, reporting {@code targetName}. */
    public void open(Player reporter, UUID target, String targetName, List<Reason> reasons) {
        if (reasons.isEmpty()) {
            // Without reasons there is nothing to report.
            return;
        }
        Locale viewerLocale = PlayerLocales.of(reporter, profiles);
        // reasons is not empty here, so slots returns at least one slot and getLast below has a
        // value.
        List<Integer> slots = slots(reasons.size());
        // Head row, the rows the reasons reach, and a cancel row. Ten reasons end at slot 23,
        // giving 23 / 9 + 2 = 4 rows, with cancel at slot 31.
        int rows = slots.getLast() / COLUMNS + 2;
        Menu menu =
                new Menu(
                        locale.render(
                                "report.menu.title",
                                viewerLocale,
                                Placeholder.unparsed("player", targetName)),
                        rows);

        ItemStack pane = ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.space()).build();
        for (int slot = 0; slot < menu.size(); slot++) {
            menu.button(slot, new MenuButton(pane, context -> context.player().updateInventory()));
        }

        // The reported player's head.
        ItemBuilder head = ItemBuilder.of(Material.PLAYER_HEAD);
        // An offline target gets a head with no skin.
        Player online = plugin.getServer().getPlayer(target);
        if (online != null) {
            head.skullOwner(online);
        }
        menu.button(
                4,
                new MenuButton(
                        head.name(locale.render(
                                        "report.menu.target", viewerLocale, Placeholder.unparsed("player", targetName)))
                                .lore(locale.render("report.menu.target-lore", viewerLocale))
                                .build(),
                        context -> context.player().updateInventory()));

        for (int i = 0; i < reasons.size(); i++) {
            Reason reason = reasons.get(i);
            // An unknown material name, or one that is not an item, falls back to paper.
            Material material = Material.matchMaterial(reason.icon());
            ItemStack icon =
                    ItemBuilder.of(material != null && material.isItem() ? material : Material.PAPER)
                            .name(locale.render(
                                    "report.menu.reason",
                                    viewerLocale,
                                    Placeholder.component(
                                            "reason", MiniMessage.miniMessage().deserialize(reason.name()))))
                            .lore(locale.render("report.menu.reason-lore", viewerLocale, Placeholder.unparsed("player", targetName)))
                            .build();
            // The lambda captures this reason and the target, so each button reports its own
            // reason id.
            menu.button(slots.get(i), new MenuButton(icon, context -> submit(context.player(), target, reason)));
        }

        menu.button(
                (rows - 1) * COLUMNS + 4,
                new MenuButton(
                        ItemBuilder.of(Material.BARRIER).name(locale.render("report.menu.cancel", viewerLocale)).build(),
                        context -> close(context.player())));
        menus.open(reporter, menu);
    }

    /**
     * Spreads {@code count} slots over the rows below the top row.
     *
     * <p>Up to four slots are centred in the second row with a gap between them; more fill rows
     * of at most seven slots, each row centred.
     */
    static List<Integer> slots(int count) {
        List<Integer> slots = new ArrayList<>(count);
        // Zero takes this branch and gives an empty list; both callers return early before that
        // can happen.
        if (count <= 4) {
            // Slots sit two apart, centred on column 4: three gives start 4 - 2 = 2 and slots 11,
            // 13, 15, while one gives slot 13.
            int start = (COLUMNS - 1) / 2 - (count - 1);
            for (int i = 0; i < count; i++) {
                slots.add(COLUMNS + start + i * 2);
            }
            return slots;
        }
        // Past four, rows of up to seven are filled from row 1 down, each centred by its own
        // count. Ten gives 10 to 16, then 21, 22, 23, always in ascending order.
        int remaining = count;
        for (int row = 1; remaining > 0; row++) {
            int inRow = Math.min(WIDE_ROW, remaining);
            int start = (COLUMNS - inRow) / 2;
            for (int i = 0; i < inRow; i++) {
                slots.add(row * COLUMNS + start + i);
            }
            remaining -= inRow;
        }
        return slots;
    }

    private void submit(Player reporter, UUID target, Reason reason) {
        // submit runs from a reason's click and sends the reason id, not its display name, with
        // the captured target.
        channel.sendReport(reporter, target, reason.id());
        reporter.playSound(
                Sound.sound(Key.key("block.note_block.pling"), Sound.Source.MASTER, 0.6f, 1.4f),
                Sound.Emitter.self());
        close(reporter);
    }

    /** Closes the menu on the next tick. */
    private void close(Player player) {
        // runTask defers the close to a later tick, outside the click callback that asks for it.
        plugin.getServer().getScheduler().runTask(plugin, player::closeInventory);
    }
}
