/*
 * Opens a read-only copy of another player's inventory, refreshed on a timer, for a qualifying
 * viewer. The onInteract method applies the gating checks and cancels the interaction, and open
 * builds a LiveInventoryView and starts a per-viewer timer stored in watchers. The click and drag
 * handlers block every change while such a view is on top. The timer, close and quit all end in
 * stop, which is keyed by viewer, so each viewer has at most one watcher and a new view replaces
 * the old one.
 */
package net.torvaren.core.vanish;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.gui.ItemBuilder;
import net.torvaren.core.locale.PlayerLocales;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * A vanished staff member with the inspect permission right-clicking a
 * player with the main hand gets a read-only view of their live inventory,
 * refreshed while open. NPCs are never inspected.
 */
@Singleton
public final class InventoryInspector implements Listener {

    public static final String PERMISSION = "torvaren.vanish.inspect";

    /**
     * The view is rewritten every five ticks while open.
     */
    private static final long REFRESH_TICKS = 5L;

    private final TorvarenCorePlugin plugin;
    private final VanishService vanish;
    private final LocaleService locale;
    private final ProfileService profiles;
    /**
     * Holds at most one running timer per viewer id; every path that ends a viewing removes and
     * cancels it here.
     */
    private final Map<UUID, BukkitTask> watchers = new ConcurrentHashMap<>();

    @Inject
    public InventoryInspector(TorvarenCorePlugin plugin, VanishService vanish, LocaleService locale,
            ProfileService profiles) {
        this.plugin = plugin;
        this.vanish = vanish;
        this.locale = locale;
        this.profiles = profiles;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEntityEvent event) {
        Player viewer = event.getPlayer();
        // The interaction fires once per hand, so only the main hand is handled. The feature
        // setting, the viewer's vanish state, the permission and the target's NPC metadata must
        // all pass.
        if (event.getHand() != EquipmentSlot.HAND
                || !(event.getRightClicked() instanceof Player target)
                || !vanish.settings().inspectInventories()
                || !vanish.vanished(viewer)
                || !viewer.hasPermission(PERMISSION)
                || target.hasMetadata("NPC")) {
            return;
        }
        // Cancelled so the normal interaction with the target does not also happen.
        event.setCancelled(true);
        open(viewer, target);
    }

    /** Opens (or reopens) the live view of the target's inventory. */
    public void open(Player viewer, Player target) {
        Locale viewerLocale = PlayerLocales.of(viewer, profiles);
        LiveInventoryView view = new LiveInventoryView(target.getUniqueId(),
                locale.render("vanish.inspect.title", viewerLocale, Placeholder.unparsed("player", target.getName())));
        // Filled before opening, so the first frame already shows contents.
        view.refresh(target, info(viewerLocale, target));
        viewer.openInventory(view.getInventory());
        // Any earlier watcher for this viewer is cancelled before the new one is stored, so two
        // timers never run for one viewer.
        stop(viewer.getUniqueId());
        watchers.put(viewer.getUniqueId(), plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                () -> {
                    // The target is resolved by id each tick; once they leave, the lookup fails
                    // and the watch ends.
                    Player owner = plugin.getServer().getPlayer(view.target());
                    if (owner == null || !viewer.isOnline()) {
                        stop(viewer.getUniqueId());
                        return;
                    }
                    // the viewer might have closed or switched inventories
                    var top = viewer.getOpenInventory().getTopInventory();
                    // Identity check: a timer keeps running only while its own view is the
                    // viewer's top inventory.
                    if (!(top.getHolder(false) instanceof LiveInventoryView open) || open != view) {
                        stop(viewer.getUniqueId());
                        return;
                    }
                    // The locale is looked up each tick, so a locale change shows while the view
                    // is open.
                    view.refresh(owner, info(PlayerLocales.of(viewer, profiles), owner));
                }, REFRESH_TICKS, REFRESH_TICKS));
    }

    private ItemStack info(Locale viewerLocale, Player target) {
        // Falls back to 20 when the target has no max health attribute.
        double maxHealth = target.getAttribute(Attribute.MAX_HEALTH) == null
                ? 20
                : target.getAttribute(Attribute.MAX_HEALTH).getValue();
        return ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(target)
                .name(locale.render("vanish.inspect.info-name", viewerLocale,
                        Placeholder.unparsed("player", target.getName())))
                .lore(locale.render("vanish.inspect.info-health", viewerLocale,
                        Placeholder.unparsed("health", String.format(Locale.ROOT, "%.1f", target.getHealth())),
                        Placeholder.unparsed("max", String.format(Locale.ROOT, "%.0f", maxHealth))),
                        locale.render("vanish.inspect.info-food", viewerLocale,
                                Placeholder.unparsed("food", String.valueOf(target.getFoodLevel()))),
                        locale.render("vanish.inspect.info-level", viewerLocale,
                                Placeholder.unparsed("level", String.valueOf(target.getLevel()))),
                        locale.render("vanish.inspect.info-mode", viewerLocale,
                                Placeholder.unparsed("mode", target.getGameMode().name().toLowerCase(Locale.ROOT))),
                        locale.render("vanish.inspect.info-world", viewerLocale,
                                Placeholder.unparsed("world", target.getWorld().getName())))
                .build();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        // Checking the top inventory also blocks clicks in the viewer's own inventory below, which
        // keeps shift-clicks from moving items into the view.
        if (event.getView().getTopInventory().getHolder(false) instanceof LiveInventoryView) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder(false) instanceof LiveInventoryView) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Only closing a live view ends the watch here; other closes leave it to the timer's own
        // check.
        if (event.getInventory().getHolder(false) instanceof LiveInventoryView) {
            stop(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        stop(event.getPlayer().getUniqueId());
    }

    /**
     * Does nothing when no watcher is stored for the viewer.
     */
    private void stop(UUID viewer) {
        BukkitTask task = watchers.remove(viewer);
        if (task != null) {
            task.cancel();
        }
    }
}
