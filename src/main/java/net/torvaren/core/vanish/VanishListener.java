/*
 * Enforces vanish in play by reacting to Bukkit and Paper events and cancelling or reshaping
 * anything that would give a vanished player away, with each check asking VanishService whether
 * the player is vanished and VanishSettings whether the rule is on. start() sets up two repeating
 * tasks, the action-bar reminder and the mob calming, and stop() cancels them. Joins hide vanished
 * players from the newcomer and quietly restore a remembered vanish. Container opening and closing
 * work as a pair: opening hands out a SilentContainer copy, and closing writes that copy back to
 * the real block only if the block's contents have not changed in the meantime, and otherwise
 * undoes the player's edits in it.
 */
package net.torvaren.core.vanish;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.config.VanishSettings;
import net.torvaren.core.locale.PlayerLocales;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * The concealment rules, in one place.
 *
 * <p>A concealed player is simply absent for another viewer, but everything else a
 * player can do has to be checked: pick up an item, walk onto a pressure plate,
 * cause a vibration, complete an advancement. Each of those could reveal the
 * player, and each has its rule here.
 */
@Singleton
public final class VanishListener implements Listener {

    /**
     * At the standard 20 ticks per second, the reminder runs every 2 seconds and mob calming every
     * half second.
     */
    private static final long REMINDER_TICKS = 40L;
    private static final long MOB_TICKS = 10L;

    private final TorvarenCorePlugin plugin;
    private final VanishService vanish;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final VanishSettings settings;

    private BukkitTask reminder;
    private BukkitTask mobs;

    @Inject
    public VanishListener(final TorvarenCorePlugin plugin,
                          final VanishService vanish,
                          final LocaleService locale,
                          final ProfileService profiles,
                          final VanishSettings settings) {
        this.plugin = plugin;
        this.vanish = vanish;
        this.locale = locale;
        this.profiles = profiles;
        this.settings = settings;
    }

    /**
     * Both timers start after one full period. The handles are kept so stop() can cancel them.
     */
    public void start() {
        reminder = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::remind, REMINDER_TICKS, REMINDER_TICKS);
        mobs = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, vanish::calmMobs, MOB_TICKS, MOB_TICKS);
    }

    /**
     * Each handle is nulled after it is cancelled, so calling stop() twice, or before start(),
     * does nothing.
     */
    public void stop() {
        if (reminder != null) {
            reminder.cancel();
            reminder = null;
        }
        if (mobs != null) {
            mobs.cancel();
            mobs = null;
        }
    }

    /** A player who joins must not see the vanished players already online. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        // LOWEST priority makes this run before handlers at higher priorities, so the newcomer's
        // view is corrected before they can act.
        final Player player = event.getPlayer();
        vanish.hideVanishedFrom(player);

        // A staff member who leaves vanished comes back vanished, restored silently
        // and told about it a second later.
        if (player.hasPermission("torvaren.vanish.use") && vanish.remembered(player)) {
            // Only players who still hold the use permission are restored. A remembered state
            // without it is left alone.
            vanish.restoreSilently(player);

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && vanish.vanished(player)) {
                    vanish.announce(player);
                }
            }, 20L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // MONITOR runs last, so other quit handlers still see the player's vanish state before it
        // is forgotten.
        vanish.forget(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        // A vanished player never picks items up, so items on the ground do not vanish next to
        // them.
        if (event.getEntity() instanceof final Player player && vanish.vanished(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(final EntityTargetLivingEntityEvent event) {
        // Only targeting is blocked here. Existing targets and anger are cleared by the mob task
        // started in start().
        if (settings.mobsIgnore() && event.getTarget() instanceof final Player player
                && vanish.vanished(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        if (event.getEntity() instanceof final Player player && vanish.vanished(player)) {
            final EntityDamageEvent.DamageCause cause = event.getCause();
            // VOID, KILL and WORLD_BORDER damage always passes, so a vanished player can still die
            // by falling out of the world, by a kill command or at the border.
            if (settings.invincible()
                    && cause != EntityDamageEvent.DamageCause.VOID
                    && cause != EntityDamageEvent.DamageCause.KILL
                    && cause != EntityDamageEvent.DamageCause.WORLD_BORDER) {
                event.setCancelled(true);
            }
            return;
        }

        // A visible player still within the fall grace window takes no fall damage.
        if (event.getEntity() instanceof final Player faller
                && event.getCause() == EntityDamageEvent.DamageCause.FALL
                && vanish.consumeFallGrace(faller)) {
            // consumeFallGrace is reached only for FALL damage, because the condition stops
            // evaluating at the first false part. Vanished players have already returned above.
            event.setCancelled(true);
        }
    }

    /** Invincible also means not burning. */
    @EventHandler(ignoreCancelled = true)
    public void onCombust(final EntityCombustEvent event) {
        if (settings.invincible() && event.getEntity() instanceof final Player player
                && vanish.vanished(player)) {
            event.setCancelled(true);
        }
    }

    /** Keeps the food level of a vanished player from dropping. */
    @EventHandler(ignoreCancelled = true)
    public void onHunger(final FoodLevelChangeEvent event) {
        // All three conditions must hold: the setting is on, the entity is a player, and that
        // player is vanished.
        if (!settings.noHunger()
                || !(event.getEntity() instanceof final Player player)
                || !vanish.vanished(player)) {
            return;
        }

        // Only losses are cancelled; eating still works.
        if (event.getFoodLevel() < player.getFoodLevel()) {
            // For example, a drop from 20 to 19 is cancelled, while eating from 10 to 16 raises
            // the level and goes through.
            event.setCancelled(true);
        }
    }

    /** A gamemode change may take flight away; it is granted again. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(final PlayerGameModeChangeEvent event) {
        final Player player = event.getPlayer();

        // One tick later: the gamemode grants or removes the native privilege
        // first, only then is flight granted again.
        if (vanish.vanished(player)) {
            // Scheduling for the next tick lets the new gamemode apply its own flight rule first.
            // The online check covers a player who leaves within that tick.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    vanish.grantFlight(player);
                }
            });
        }
    }

    /** Opens containers as a silent copy, without animation or sound. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onOpenContainer(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();

        // Only right-clicks on a block by a vanished, non-sneaking player are intercepted, and
        // only if another handler has not already denied the block interaction.
        if (!settings.silentContainers()
                || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null
                || !vanish.vanished(player)
                // Sneaking keeps the normal interaction.
                || player.isSneaking()
                || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }

        // Blocks without a container inventory, such as doors or buttons, keep their normal
        // interaction.
        if (!(event.getClickedBlock().getState() instanceof final Container container)) {
            return;
        }

        final Inventory source = container.getInventory();
        // Only inventories made of full rows can be mirrored.
        if (source.getSize() % 9 != 0) {
            // For example, a chest's 27 slots are 3 full rows and are copied, while a hopper's 5
            // slots leave 5 % 9 = 5 and fall through to the normal opening.
            return;
        }

        // Denying both the block use and the item use stops the real container from opening with
        // its animation and sound, and stops the held item from being used on the block.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        final Locale target = PlayerLocales.of(player, profiles);
        // The copy remembers the block location so the close handler can find the real container
        // again.
        final SilentContainer silent = new SilentContainer(event.getClickedBlock().getLocation(),
                source, locale.render("vanish.silent-title", target));
        player.openInventory(silent.getInventory());
    }

    /** Writes the silent copy back into the real container. */
    @EventHandler
    public void onCloseContainer(final InventoryCloseEvent event) {
        // Only inventories whose holder is a SilentContainer are written back. Every other close
        // is ignored.
        if (!(event.getInventory().getHolder(false) instanceof final SilentContainer silent)) {
            return;
        }

        // If the block is no longer a container, for example because it was broken while open, the
        // copy is discarded and the player's edits in it are undone.
        if (!(silent.location().getBlock().getState() instanceof final Container container)) {
            silent.undo((Player) event.getPlayer());
            return;
        }

        final Inventory real = container.getInventory();
        final Player player = (Player) event.getPlayer();

        // The real contents changed meanwhile: writing the copy back would overwrite them.
        if (!silent.unchanged(real)) {
            // The player is told, and the edits made in the copy are undone rather than merged.
            silent.undo(player);
            player.sendMessage(locale.render("vanish.container-changed",
                    PlayerLocales.of(player, profiles)));
            return;
        }

        // The whole content array is replaced at once, so every slot of the real container takes
        // the copy's state.
        real.setContents(silent.getInventory().getContents());
    }

    /** Breaks blocks without the usual effects. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(final BlockBreakEvent event) {
        final Player player = event.getPlayer();

        // With the setting off, or for a visible player, the break goes ahead normally.
        if (!settings.silentBlocks() || !vanish.vanished(player)) {
            return;
        }

        // HIGHEST priority with ignoreCancelled means a break that another handler has already
        // cancelled is never reached, so this does not get around other plugins' rules.
        event.setCancelled(true);

        // The block is removed directly, without break particles or sound.
        final Block block = event.getBlock();
        // In creative mode the block just becomes air and drops nothing, as a creative break
        // would.
        if (player.getGameMode() == GameMode.CREATIVE) {
            block.setType(Material.AIR);
        } else {
            // In other modes the block drops as if mined with the held item. The effect flag is
            // false and experience is still dropped.
            block.breakNaturally(player.getInventory().getItemInMainHand(), false, true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPhysical(final PlayerInteractEvent event) {
        // PHYSICAL covers stepping on pressure plates and tripwires and trampling farmland, so
        // none of these fire for a vanished player.
        if (event.getAction() == Action.PHYSICAL && vanish.vanished(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onVibration(final BlockReceiveGameEvent event) {
        // Cancelling the game event keeps sculk sensors and similar blocks from picking up a
        // vanished player's movement.
        if (event.getEntity() instanceof final Player player && vanish.vanished(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * The announcement would give a player away. Only the message is removed, the
     * advancement itself is still granted.
     */
    @EventHandler
    public void onAdvancement(final PlayerAdvancementDoneEvent event) {
        if (vanish.vanished(event.getPlayer())) {
            event.message(null);
        }
    }

    /** The ping must not contradict the player list. */
    @EventHandler
    public void onPing(final PaperServerListPingEvent event) {
        // Nothing to correct.
        if (!vanish.any()) {
            return;
        }
        // Entries are matched to online players by UUID. An entry with no online player is kept.
        event.getListedPlayers().removeIf(entry -> {
            final Player player = plugin.getServer().getPlayer(entry.id());
            return player != null && vanish.vanished(player);
        });
        // The player count is replaced by the service's visible count with a null viewer, so it
        // agrees with the trimmed sample.
        event.setNumPlayers(vanish.visibleCount(null));
    }

    // ---------------------------------------------------------------- //
    // Indicator
    // ---------------------------------------------------------------- //

    /** Reminds vanished players of their state in the action bar. */
    private void remind() {
        // When nobody is vanished, the scan of all online players is skipped.
        if (!vanish.any()) {
            return;
        }
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            if (vanish.vanished(player)) {
                player.sendActionBar(locale.render("vanish.actionbar",
                        PlayerLocales.of(player, profiles)));
            }
        }
    }
}
