/*
 * Swaps a player's helmet for a generated hat item and restores that helmet later. Each wearer is
 * tracked in an in-memory map keyed by player UUID, and the replaced helmet is also serialized
 * into the hat's own persistent data, so it can be recovered when the map has no entry, as after
 * takeOffAll or a reload. wear and takeOff are the entry points. cleanUp and removeStray sweep
 * hats that are no longer tracked. The event handlers block moving, dropping, swapping or placing
 * hats, strip hats from death drops, and react when a hat leaves the head by some other path.
 * Respawn handling is passed to the callback one tick later.
 */
package net.torvaren.core.cosmetics;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.torvaren.api.cosmetics.Cosmetic;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Puts cosmetic hats into the helmet slot and takes them off again when they are taken off, the
 * player logs out, dies or respawns. The helmet behind the hat is written onto the hat itself and
 * read back from there, and generated hats cannot be moved, dropped or placed.
 */
final class HatService implements Listener {

    private final Plugin plugin;
    /**
     * Marks an item as a generated hat and holds the cosmetic id; isHat looks only at whether a
     * string is stored under this key.
     */
    private final NamespacedKey idKey;
    /**
     * Key under which the replaced helmet is stored as serialized bytes on the hat.
     */
    private final NamespacedKey realKey;
    /**
     * Builds the hat item for a player and cosmetic; a null result makes wear leave the head
     * unchanged.
     */
    private final BiFunction<Player, Cosmetic, ItemStack> items;
    private final Consumer<Player> respawned;

    /** The hat each player wears, with the helmet it replaced. */
    private final Map<UUID, Worn> worn = new HashMap<>();

    /**
     * real is null when the head was empty before the first hat went on.
     */
    private record Worn(String id, ItemStack real) {}

    /**
     * @param items resolves the display item of a cosmetic
     * @param respawned called one tick after a player respawned
     */
    HatService(Plugin plugin, BiFunction<Player, Cosmetic, ItemStack> items, Consumer<Player> respawned) {
        this.plugin = plugin;
        this.idKey = new NamespacedKey(plugin, "cosmetic-hat");
        this.realKey = new NamespacedKey(plugin, "cosmetic-real-helmet");
        this.items = items;
        this.respawned = respawned;
    }

    /**
     * Fits the hat, exchanging the real helmet for it. The real helmet is kept stored on the hat
     * itself, besides the copy in the tracking map. A hat that cannot be built leaves the head
     * untouched; a null cosmetic takes the worn hat off.
     */
    void wear(Player player, Cosmetic cosmetic) {
        UUID id = player.getUniqueId();
        Worn current = worn.get(id);
        if (cosmetic == null) {
            if (current != null) {
                takeOff(player);
            }
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack helmet = inventory.getHelmet();
        // The same cosmetic is already tracked and a hat is still on the head, so nothing is
        // rebuilt or re-marked.
        if (current != null && current.id().equals(cosmetic.id()) && isHat(helmet)) {
            return;
        }
        // The tracked helmet wins, so switching from hat A to hat B keeps the helmet saved under A
        // instead of saving A itself. An untracked hat on the head gives up its stored helmet.
        // Otherwise the current helmet is copied, or null if the slot is empty.
        ItemStack real = current != null ? current.real()
                : isHat(helmet) ? stored(helmet) : copy(helmet);
        ItemStack item = items.apply(player, cosmetic);
        // This returns before the map or the head changes, so a failed build keeps any previous
        // hat and its record.
        if (item == null) {
            return;
        }
        // The hat is marked before it is placed, so isHat recognizes it as soon as it is on the
        // head.
        item.editMeta(meta -> mark(meta, cosmetic.id(), real));
        worn.put(id, new Worn(cosmetic.id(), real));
        inventory.setHelmet(item);
    }

    /** Puts the tracked helmet back. Without that record, the helmet stored on the hat is used. */
    void takeOff(Player player) {
        // The record is removed first, so the removeStray call at the end treats the head as
        // untracked.
        Worn current = worn.remove(player.getUniqueId());
        PlayerInventory inventory = player.getInventory();
        ItemStack helmet = inventory.getHelmet();
        // If a hat is still on the head, it is replaced by the real helmet. An empty or missing
        // helmet clears the slot.
        if (isHat(helmet)) {
            ItemStack real = current != null ? current.real() : stored(helmet);
            inventory.setHelmet(empty(real) ? null : real);
        } else if (current != null && !empty(current.real())) {
            give(player, current.real());
        }
        removeStray(player);
    }

    /** Puts the helmet a hat may be hiding back, for players this plugin does not track. */
    void cleanUp(Player player) {
        // Only untracked heads are restored here; a tracked player keeps their hat.
        if (!worn.containsKey(player.getUniqueId())) {
            ItemStack helmet = player.getInventory().getHelmet();
            if (isHat(helmet)) {
                ItemStack real = stored(helmet);
                player.getInventory().setHelmet(empty(real) ? null : real);
            }
        }
        // This runs for tracked players too. It clears hats from storage, off hand and cursor but
        // leaves a tracked hat on the head.
        removeStray(player);
    }

    /** Takes off every worn hat, giving back the real helmets. */
    void takeOffAll() {
        // The loop runs over a copy because takeOff removes entries from worn, which would break
        // iteration over the live map.
        for (UUID id : Map.copyOf(worn).keySet()) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) {
                takeOff(player);
            }
        }
        // This also drops the records of offline players. Their real helmets then exist only as
        // the bytes stored on their hats.
        worn.clear();
    }

    /** Whether a worn hat is tracked for this player. */
    boolean wearing(UUID player) {
        return worn.containsKey(player);
    }

    /** Whether this item is one of the generated hats. */
    boolean isHat(ItemStack item) {
        // Any item carrying a string under idKey counts as a hat, whatever its material or
        // cosmetic id.
        return item != null && !item.isEmpty() && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(idKey, PersistentDataType.STRING);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        // The hat is either the clicked slot's item or the item on the cursor.
        if (isHat(event.getCurrentItem()) || isHat(event.getCursor())) {
            event.setCancelled(true);
        } else if (event.getWhoClicked() instanceof Player player) {
            // Number-key clicks swap with a hotbar slot, so a hat there would move even though the
            // clicked slot holds no hat.
            if (event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() >= 0
                    && isHat(player.getInventory().getItem(event.getHotbarButton()))) {
                event.setCancelled(true);
            } else if (event.getClick() == ClickType.SWAP_OFFHAND && isHat(player.getInventory().getItemInOffHand())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        // A drag that started with a hat on the cursor would spread it into other slots.
        if (isHat(event.getOldCursor())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrop(PlayerDropItemEvent event) {
        // The dropped item's stack is checked; cancelling keeps the hat in the inventory.
        if (isHat(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // Both sides are checked because a hat can be in either hand.
        if (isHat(event.getMainHandItem()) || isHat(event.getOffHandItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlace(BlockPlaceEvent event) {
        // Stops a hat whose item is a block from being placed into the world.
        if (isHat(event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    /**
     * HIGHEST runs after lower priorities, so drops added by those listeners are filtered as well.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        // Hats are never dropped, even when the inventory is kept.
        event.getDrops().removeIf(this::isHat);
        // With keepInventory, the record stays because the hat and the inventory survive the
        // death.
        if (event.getKeepInventory()) {
            return;
        }
        // Without keepInventory, the record ends here and the real helmet is dropped where the hat
        // would have been.
        Worn current = worn.remove(event.getPlayer().getUniqueId());
        if (current != null && !empty(current.real())) {
            event.getDrops().add(current.real());
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // The callback runs one tick later. The player may have left in the meantime, so online
        // status is checked again.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                respawned.accept(player);
            }
        });
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // LOWEST runs before other quit listeners, so they already see the real helmet and no hat.
        takeOff(event.getPlayer());
    }

    /**
     * Notices a tracked hat leaving the helmet slot by other means, stops tracking it and gives
     * the real helmet back on the next tick.
     */
    @EventHandler
    public void onArmorChange(PlayerArmorChangeEvent event) {
        // Only head-slot changes from a hat to something that is not a hat matter. Hat-to-hat
        // changes come from wear itself.
        if (event.getSlot() != EquipmentSlot.HEAD || !isHat(event.getOldItem()) || isHat(event.getNewItem())) {
            return;
        }
        Player player = event.getPlayer();
        Worn current = worn.get(player.getUniqueId());
        // Untracked hats are left to cleanUp. If a hat is still on the head again, the tracked
        // record still applies.
        if (current == null || isHat(player.getInventory().getHelmet())) {
            return;
        }
        // The record is removed now, so a later takeOff or death does not return the helmet a
        // second time.
        worn.remove(player.getUniqueId());
        // The next tick runs after the change has finished. removeStray then catches the hat
        // wherever it landed in the inventory, and the helmet is handed back.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            removeStray(player);
            if (!empty(current.real())) {
                give(player, current.real());
            }
        });
    }

    /** Marks the hat and keeps a copy of the helmet it replaces on the item itself. */
    private void mark(ItemMeta meta, String id, ItemStack real) {
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(idKey, PersistentDataType.STRING, id);
        // When the head was empty, nothing is stored, so stored() returns null and restoring
        // clears the slot.
        if (!empty(real)) {
            try {
                data.set(realKey, PersistentDataType.BYTE_ARRAY, real.serializeAsBytes());
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.FINE, "Could not keep a copy of a helmet in a hat", e);
            }
        }
        // Unbreakable is set only when the meta is Damageable.
        if (meta instanceof Damageable) {
            meta.setUnbreakable(true);
        }
    }

    /** Reads the real helmet back from the hat. */
    private ItemStack stored(ItemStack hat) {
        // The result is null when there is no meta, no bytes, an empty array, or bytes that cannot
        // be read. Callers treat null as an empty head.
        if (hat == null || !hat.hasItemMeta()) {
            return null;
        }
        byte[] bytes = hat.getItemMeta().getPersistentDataContainer().get(realKey, PersistentDataType.BYTE_ARRAY);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return ItemStack.deserializeBytes(bytes);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "A helmet stored in a cosmetic hat could not be read", e);
            return null;
        }
    }

    /** Removes generated hats from the inventory, off hand and cursor, and an untracked one from the head. */
    private void removeStray(Player player) {
        PlayerInventory inventory = player.getInventory();
        // Storage contents are indexed the same way as setItem, so each slot index can be cleared
        // directly.
        ItemStack[] storage = inventory.getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) {
            if (isHat(storage[slot])) {
                inventory.setItem(slot, null);
            }
        }
        if (isHat(inventory.getItemInOffHand())) {
            inventory.setItemInOffHand(null);
        }
        if (isHat(player.getItemOnCursor())) {
            player.setItemOnCursor(null);
        }
        Worn current = worn.get(player.getUniqueId());
        // The head is only restored when the player is untracked, so a hat that is tracked and
        // being worn stays in place.
        if (current == null && isHat(inventory.getHelmet())) {
            ItemStack real = stored(inventory.getHelmet());
            inventory.setHelmet(empty(real) ? null : real);
        }
    }

    private static void give(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit, and these are dropped at the player's feet.
        // The clone keeps the tracked stack from being handed out itself.
        player.getInventory().addItem(item.clone()).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    private static ItemStack copy(ItemStack item) {
        // The clone keeps the saved helmet apart from later changes to the stack in the inventory.
        return empty(item) ? null : item.clone();
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.isEmpty();
    }
}
