/*
 * Keeps cosmetic effect entities out of normal game logic and tracks how many are live. spawn,
 * drop and lightning check the registry's quota, mark each new entity with its run id, hide it
 * from everyone, and then reveal it only to the given viewers. The mark is set twice: in the
 * registry by UUID, and in the entity's persistent data as a LONG under the plugin-scoped key.
 * Event handlers use either mark to cancel interactions at LOWEST priority and to undo other
 * plugins' cancellations of our spawns at HIGHEST. Entities carrying the mark are removed when
 * their chunks unload or load again.
 */
package net.torvaren.core.cosmetics;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.torvaren.shared.cosmetics.EffectEntityRegistry;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Tracks and shields effect-owned entities.
 * Marked entities are kept out of normal game logic and removed when their chunks unload or load.
 */
final class EffectEntities implements Listener {

    /**
     * Local part of the persistent-data key; the namespace comes from the owning plugin in the
     * constructor.
     */
    static final String KEY = "cosmetic-effect";

    private final Plugin plugin;
    private final NamespacedKey key;
    /**
     * Owns the UUID-to-run registrations and the global quota that room, mark, adopt and release
     * all share.
     */
    private final EffectEntityRegistry registry;
    /** Owning run id, set only while an effect lightning strike is being created. **/
    private long lightningRun = -1;

    /**
     * Creates the tracker with a global quota of cosmetic entities.
     *
     * @param plugin owning plugin for listeners and client visibility
     * @param max global live-entity ceiling
     */
    EffectEntities(Plugin plugin, int max) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, KEY);
        this.registry = new EffectEntityRegistry(max);
    }

    /**
     * Updates the shared live-entity ceiling.
     *
     * @param value global maximum number of registered cosmetic entities
     */
    void max(int value) {
        registry.max(value);
    }

    /**
     * Reports whether another batch of registered effect entities is allowed.
     *
     * @param count requested number of new entities
     * @return {@code true} when the global quota can absorb the batch
     */
    boolean room(int count) {
        return registry.room(count);
    }

    /**
     * Reports whether an entity is currently registered as effect-owned.
     *
     * @param entity entity identifier to test
     * @return {@code true} when this runtime owns the identifier
     */
    boolean marked(UUID entity) {
        // Checks the registry only; unlike the Entity overload, it cannot see an entity that still
        // carries the persistent-data marker after its registration was released.
        return registry.marked(entity);
    }

    /**
     * Reports whether an entity belongs to cosmetics, either through the registry
     * or through the marker in its persistent data.
     *
     * @param entity entity to test
     * @return {@code true} when either the registry or persistent data identifies the entity
     */
    boolean marked(Entity entity) {
        // A null entity is unmarked, which matters for events with optional entities, such as a
        // target event with no target. The persistent-data check still catches entities whose
        // registry entry is gone, for example after clear.
        return entity != null && (registry.marked(entity.getUniqueId())
                || entity.getPersistentDataContainer().has(key, PersistentDataType.LONG));
    }

    /**
     * Reports the current number of live effect-owned entities.
     *
     * @return count of locally registered entities
     */
    int size() {
        return registry.size();
    }

    /**
     * Spawns an entity that is registered and shielded inside the spawn callback.
     *
     * @param <T> concrete Bukkit entity type
     * @param world destination world
     * @param at spawn location
     * @param type exact Bukkit entity type
     * @param run owning effect-run identifier
     * @param viewers clients that should render the entity
     * @param setup configuration callback run after registration
     * @return spawned, shielded, and shown entity, or {@code null} after quota or validity failure
     */
    <T extends Entity> T spawn(World world, Location at, Class<T> type, long run,
                               List<Player> viewers, Consumer<? super T> setup) {
        // Checks quota before spawning, so a full registry never creates a world entity.
        if (!registry.room(1)) return null;
        // The callback runs before the entity joins the world, so the mark already exists when
        // EntitySpawnEvent fires and onSpawn can undo a cancellation by another plugin. setup runs
        // after prepare, so it may override the protective defaults.
        T entity = world.spawn(at, type, spawned -> {
            prepare(spawned, run);
            setup.accept(spawned);
        });
        // Covers both outcomes of the spawn: an invalid result is released from the registry, and
        // a valid one is shown to viewers.
        return added(entity, viewers);
    }

    /**
     * Spawns a non-pickupable item effect with the same registration order as {@link #spawn}.
     *
     * @param world destination world
     * @param at spawn location
     * @param stack item stack rendered by effect clients
     * @param run owning effect-run identifier
     * @param viewers clients that should render the item
     * @param setup additional item configuration performed after registration
     * @return spawned shielded item, or {@code null} when capacity or validity prevented success
     */
    Item drop(World world, Location at, ItemStack stack, long run,
              List<Player> viewers, Consumer<Item> setup) {
        if (!registry.room(1)) return null;
        Item item = world.dropItem(at, stack, dropped -> {
            prepare(dropped, run);
            dropped.setCanPlayerPickup(false);
            dropped.setCanMobPickup(false);
            // Short.MAX_VALUE is 32767 ticks, so pickup stays blocked even if the pickup flags
            // were ignored.
            dropped.setPickupDelay(Short.MAX_VALUE);
            // Keeps the item from despawning by age; it leaves only through remove or a chunk
            // unload or load.
            dropped.setWillAge(false);
            setup.accept(dropped);
        });
        return added(item, viewers);
    }

    /**
     * Strikes fake lightning in a window where the one legitimate lightning event must pass
     * while unrelated lightning remains normal.
     *
     * @param world destination world
     * @param at effect-only lightning location
     * @param run owning effect-run identifier
     * @param viewers clients that should see the lightning
     * @return protected lightning effect, or {@code null} when unsafe or after shielding failure
     */
    LightningStrike lightning(World world, Location at, long run, List<Player> viewers) {
        // Lightning is refused at a non-empty block before the run id is exposed, so nothing is
        // marked for that call.
        if (!registry.room(1) || !at.getBlock().isEmpty()) return null;
        // Opens the window in which onLightning marks the strike. The -1 sentinel means a negative
        // run id could never be marked, so run ids must be nonnegative here.
        lightningRun = run;
        LightningStrike strike;
        try {
            // The finally block closes the window even if the strike throws, so later unrelated
            // lightning is never marked.
            strike = world.strikeLightningEffect(at);
        } finally {
            lightningRun = -1;
        }
        // A strike that onLightning did not register, for example one the server did not report as
        // an effect, is rejected. It is not added to the registry or shown to viewers.
        if (strike == null || !registry.marked(strike.getUniqueId())) return null;
        return added(strike, viewers);
    }

    /**
     * Places an already-created entity under the same shielding and client-visibility rules.
     *
     * @param entity existing entity to adopt
     * @param run owning effect-run identifier
     * @param viewers clients that should render the entity
     */
    void adopt(Entity entity, long run, List<Player> viewers) {
        // Unlike prepare, adopt changes only the marker, registration and visibility. Persistence,
        // invulnerability and AI stay as the entity had them.
        entity.getPersistentDataContainer().set(key, PersistentDataType.LONG, run);
        registry.adopt(entity.getUniqueId(), run);
        // Hides the entity from everyone before revealing it to the listed viewers, the same order
        // the spawn paths use.
        entity.setVisibleByDefault(false);
        viewers.forEach(viewer -> viewer.showEntity(plugin, entity));
    }

    /**
     * Removes both the registration and exposure when an effect ends or setup exits early.
     * Viewers are only updated while the plugin is still enabled.
     */
    void remove(Entity entity, List<Player> viewers) {
        // Releases first so the quota is freed even if entity.remove throws.
        registry.release(entity.getUniqueId());
        try {
            entity.remove();
        } finally {
            // Viewers that went offline are skipped, and no hiding is attempted once the plugin is
            // disabled.
            if (plugin.isEnabled()) {
                for (Player viewer : viewers) if (viewer.isOnline()) viewer.hideEntity(plugin, entity);
            }
        }
    }

    /**
     * Forgets all registered entities.
     */
    void clear() {
        // Clears registrations only; live entities keep their persistent-data marker and are still
        // caught by marked(Entity), onUnload and onLoad.
        registry.clear();
    }

    /**
     * LOWEST runs before other plugins, so a strike created inside the lightning window is marked
     * before anyone else decides whether to cancel it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLightning(LightningStrikeEvent event) {
        LightningStrike strike = event.getLightning();
        if (lightningRun < 0 || !strike.isEffect()) return;
        strike.setVisibleByDefault(false);
        strike.getPersistentDataContainer().set(key, PersistentDataType.LONG, lightningRun);
        registry.mark(strike.getUniqueId(), lightningRun);
    }

    /**
     * HIGHEST runs after most other plugins, so it can undo their cancellation of a marked spawn.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSpawn(EntitySpawnEvent event) {
        if (event.isCancelled() && marked(event.getEntity())) event.setCancelled(false);
    }

    /**
     * Acts only while the window is open, so cancellations of unrelated lightning are left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLightningAllowed(LightningStrikeEvent event) {
        if (event.isCancelled() && lightningRun >= 0 && marked(event.getLightning())) event.setCancelled(false);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) {
        EntityDamageEvent.DamageCause cause = event.getCause();
        // VOID and KILL are let through so a marked entity can still be destroyed by falling out
        // of the world or by a kill.
        boolean ending = cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL;
        // Since && binds tighter than ||, this cancels harm to a marked entity unless the cause is
        // ending, or any damage dealt by a marked entity. Example: a marked entity taking VOID
        // damage from no entity is not cancelled.
        if ((!ending && marked(event.getEntity()))
                || event instanceof EntityDamageByEntityEvent byEntity
                && marked(byEntity.getDamager())) event.setCancelled(true);
    }

    /**
     * Cancels damage dealt by effect entities again after other plugins have acted.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamageAgain(EntityDamageEvent event) {
        // Damage dealt by a marked entity is cancelled again here in case a later handler
        // un-cancelled it; protection of marked victims is applied only at LOWEST.
        if (event instanceof EntityDamageByEntityEvent byEntity && marked(byEntity.getDamager())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCombust(EntityCombustEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTarget(EntityTargetEvent event) {
        // Stops a marked mob from choosing targets and stops anything from targeting a marked
        // entity; a null target counts as unmarked.
        if (marked(event.getEntity()) || marked(event.getTarget())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPhysical(EntityInteractEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onGameEvent(BlockReceiveGameEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPickup(EntityPickupItemEvent event) {
        // Covers both directions: a marked item being picked up and a marked entity picking
        // something up.
        if (marked(event.getItem()) || marked(event.getEntity())) event.setCancelled(true);
    }

    /**
     * Stops hoppers and similar inventories from taking effect items, which the per-item pickup
     * flags set in drop do not cover.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onHopper(InventoryPickupItemEvent event) {
        if (marked(event.getItem())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMerge(ItemMergeEvent event) {
        // Keeps effect items from merging with each other or with ordinary items, since a merge
        // would change which entity the run holds.
        if (marked(event.getEntity()) || marked(event.getTarget())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(EntityDropItemEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEntityEvent event) {
        if (marked(event.getRightClicked())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteractAt(PlayerInteractAtEntityEvent event) {
        if (marked(event.getRightClicked())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onShear(PlayerShearEntityEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLeash(PlayerLeashEntityEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onVehicle(VehicleEnterEvent event) {
        if (marked(event.getEntered())) event.setCancelled(true);
    }

    /**
     * Cancels portal travel, which would move the entity out of the run's fixed world.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPortal(EntityPortalEvent event) {
        if (marked(event.getEntity())) event.setCancelled(true);
    }

    /**
     * Clears drops and experience of a dying effect entity.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        // MONITOR runs last, so drops and experience added by other plugins are cleared too.
        if (marked(event.getEntity())) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    /**
     * Removes any effect entity that reaches an unload event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnload(EntitiesUnloadEvent event) {
        // Releases each registration before removing the entity, so the quota matches the live
        // entities.
        for (Entity entity : event.getEntities()) {
            if (marked(entity)) {
                registry.release(entity.getUniqueId());
                entity.remove();
            }
        }
    }

    /**
     * Removes any loaded entity that still carries the effect marker.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Checks only the persistent-data marker, since entities loaded from disk may have no
            // registration in this runtime.
            if (entity.getPersistentDataContainer().has(key, PersistentDataType.LONG)) {
                registry.release(entity.getUniqueId());
                entity.remove();
            }
        }
    }

    /**
     * Applies every protective state to a newly created effect entity and registers it.
     *
     * @param entity newly created effect entity
     * @param run owning effect-run identifier
     */
    private void prepare(Entity entity, long run) {
        entity.setVisibleByDefault(false);
        // Non-persistent entities are not meant to be saved with the chunk; onLoad covers any that
        // are.
        entity.setPersistent(false);
        entity.setInvulnerable(true);
        entity.setSilent(true);
        entity.getPersistentDataContainer().set(key, PersistentDataType.LONG, run);
        // Registration happens inside the spawn callback, so the entity already counts against the
        // quota before it joins the world.
        registry.mark(entity.getUniqueId(), run);
        if (entity instanceof LivingEntity living) {
            living.setCollidable(false);
            living.setCanPickupItems(false);
            living.setRemoveWhenFarAway(true);
        }
        // Disabling awareness stops a mob's AI from acting on its own, in addition to the event
        // cancellations.
        if (entity instanceof Mob mob) mob.setAware(false);
    }

    /**
     * Shows a valid new entity to its viewers; an invalid one is released.
     */
    private <T extends Entity> T added(T entity, List<Player> viewers) {
        // A null result means the world did not return an entity; there is nothing to release
        // because no UUID is known.
        if (entity == null) return null;
        // An entity that is no longer valid was marked in the callback but did not survive the
        // spawn, so its slot is given back.
        if (!entity.isValid()) {
            registry.release(entity.getUniqueId());
            return null;
        }
        // Reveals the entity only after validity is confirmed; until then it stays hidden from all
        // players.
        for (Player viewer : viewers) viewer.showEntity(plugin, entity);
        return entity;
    }

}
