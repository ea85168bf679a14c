/*
 * Part of the stand-in Paper server: entities. StandInEntity is the base (position, velocity with
 * simple gravity, flags, persistent data); the nested classes are the kinds the plugin spawns or meets
 * (mobs, squid, sheep, warden, armor stand, dropped item, lightning, projectiles, firework, block display).
 */
package net.torvaren.stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Squid;
import org.bukkit.entity.Warden;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID id;
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector();
    protected boolean valid = true;
    protected boolean dead;
    private boolean silent, invulnerable, persistent = true, gravity = true, visibleByDefault = true;
    private int fireTicks, freezeTicks;
    private float fallDistance;
    private final StandInDataContainer data = new StandInDataContainer();
    protected int ticksLived;

    protected StandInEntity(StandInServer server, UUID id, EntityType type, Location location) {
        this.server = server; this.id = id; this.type = type; this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public String getName() { return type.getKey().getKey(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location target) {
        StandInWorld from = (StandInWorld) location.getWorld();
        location = target.clone();
        if (from != target.getWorld() && !(this instanceof Player) && valid) {
            from.removeEntity(this);
            ((StandInWorld) target.getWorld()).addEntity(this);
        }
        return true;
    }

    @Override public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    @Override
    public boolean isOnGround() {
        Location below = location.clone().subtract(0, 0.01, 0);
        return below.getBlock().getType().isSolid() && location.getY() - Math.floor(location.getY()) < 0.02;
    }

    @Override public boolean isValid() { return valid && !dead; }
    @Override public boolean isDead() { return dead || !valid; }

    @Override
    public void remove() {
        if (!valid) return;
        valid = false;
        ((StandInWorld) location.getWorld()).removeEntity(this);
    }

    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }
    @Override public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    @Override public void setFreezeTicks(int ticks) { this.freezeTicks = ticks; }
    @Override public void setFallDistance(float distance) { this.fallDistance = distance; }
    /**
     * Always reports no vehicle, unlike Paper, which reports the entity's actual mount.
     */
    @Override public boolean isInsideVehicle() { return false; }
    @Override public boolean leaveVehicle() { return false; }
    /**
     * Ignores the key and always answers false, unlike Paper, which looks the key up in the
     * metadata store.
     */
    @Override public boolean hasMetadata(String key) { return false; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** One server tick: age, fire, and movement along the velocity with gravity until the ground. */
    void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
        if (freezeTicks > 0) freezeTicks--;
        if (velocity.lengthSquared() < 1.0E-6 && (!gravity || isOnGround())) return;
        Location next = location.clone().add(velocity);
        if (gravity && next.getBlock().getType().isSolid()) {
            next.setY(Math.floor(next.getY()) + 1);
            velocity = new Vector();
            landed(next);
        } else if (gravity) {
            // Gravity here has no air drag; Paper also scales an entity's velocity down by a drag
            // factor each tick, so paths here fall faster and reach farther.
            velocity.setY(velocity.getY() - 0.04);
        }
        location = next;
    }

    /** Hit the ground (projectiles react). */
    void landed(Location at) {}

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + ", " + id + "}"; }

    // ------------------------------------------------------------------ living entities

    /** A living entity: health, potion effects, attributes. */
    public static class Living extends StandInEntity implements LivingEntity {
        private double health = 20;
        private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
        private final Map<Attribute, Instance> attributes = new HashMap<>();
        private boolean invisible, collidable = true, canPickup, removeWhenFarAway = true;
        Player killer;

        protected Living(StandInServer server, UUID id, EntityType type, Location location) {
            super(server, id, type, location);
            // Only these three attributes exist, so getAttribute gives null for any other, such as
            // ATTACK_DAMAGE on a zombie; Paper has every attribute the entity type registers.
            for (Attribute a : List.of(Attribute.MAX_HEALTH, Attribute.ARMOR, Attribute.MOVEMENT_SPEED)) attributes.put(a, new Instance(a));
        }

        @Override public double getHealth() { return health; }

        @Override
        public void setHealth(double health) {
            double max = getAttribute(Attribute.MAX_HEALTH).getValue();
            if (health < 0 || health > max) throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + max);
            this.health = health;
            if (health == 0) die(null);
        }

        /** Death: the death event, drops and removal (players respawn instead). */
        void die(Player killer) {
            this.killer = killer;
            dead = true;
            // The death event always carries an empty drop list and 0 experience, unlike Paper,
            // which passes the entity's loot and experience.
            server.getPluginManager().callEvent(new org.bukkit.event.entity.EntityDeathEvent(this, new ArrayList<>(), 0));
            remove();
        }

        /**
         * Uses a fixed eye height of 1.62 for every living entity, where Paper uses each entity's
         * own eye height.
         */
        @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
        @Override public Player getKiller() { return killer; }
        @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
        @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
        @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
        @Override public boolean isInvisible() { return invisible; }
        @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
        @Override public void setCanPickupItems(boolean pickup) { this.canPickup = pickup; }
        @Override public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
        @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

        private static final class Instance implements AttributeInstance {
            private final Attribute attribute;
            private double base;
            private final List<AttributeModifier> modifiers = new ArrayList<>();

            Instance(Attribute attribute) { this.attribute = attribute; this.base = attribute.getDefaultValue(); }

            @Override public Attribute getAttribute() { return attribute; }

            @Override
            public double getValue() {
                double value = base;
                for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
                double scalar = value;
                for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += value * m.getAmount();
                for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) scalar *= 1 + m.getAmount();
                // Returns the sum unclamped, unlike Paper, which limits the result to the
                // attribute's allowed range.
                return scalar;
            }
        }
    }

    /** A mob: target, brain memories, look direction; its custom goals tick with the world. */
    public static class MobEntity extends Living implements Mob {
        private LivingEntity target;
        private final Map<MemoryKey<?>, Object> memories = new HashMap<>();
        private boolean aware = true;

        protected MobEntity(StandInServer server, UUID id, EntityType type, Location location) { super(server, id, type, location); }

        @Override public LivingEntity getTarget() { return target; }
        @Override public void setTarget(LivingEntity target) { this.target = target; }
        @Override public <T> T getMemory(MemoryKey<T> key) { return key.getMemoryClass().cast(memories.get(key)); }

        @Override
        public <T> void setMemory(MemoryKey<T> key, T value) {
            if (value == null) memories.remove(key); else memories.put(key, value);
        }

        @Override
        public void lookAt(Location at) {
            Location eye = getEyeLocation();
            Vector direction = at.toVector().subtract(eye.toVector());
            if (direction.lengthSquared() == 0) return;
            Location turned = location.clone().setDirection(direction);
            // Turns the mob at once, unlike Paper, whose lookAt hands the target to the mob's look
            // control to turn toward over the following ticks.
            setRotation(turned.getYaw(), turned.getPitch());
        }

        @Override public void setAware(boolean aware) { this.aware = aware; }

        @Override
        void tick() {
            super.tick();
            if (aware && isValid()) server.mobGoals().tick(this);
        }
    }

    public static final class SquidEntity extends MobEntity implements Squid {
        SquidEntity(StandInServer server, Location at) { super(server, UUID.randomUUID(), EntityType.SQUID, at); }
    }

    public static final class SheepEntity extends MobEntity implements Sheep {
        private DyeColor color = DyeColor.WHITE;
        private boolean baby;

        SheepEntity(StandInServer server, Location at) { super(server, UUID.randomUUID(), EntityType.SHEEP, at); }

        @Override public void setColor(DyeColor color) { this.color = color; }
        @Override public void setBaby() { this.baby = true; }
    }

    public static final class WardenEntity extends MobEntity implements Warden {
        private final Map<UUID, Integer> anger = new HashMap<>();

        WardenEntity(StandInServer server, Location at) { super(server, UUID.randomUUID(), EntityType.WARDEN, at); }

        @Override public void clearAnger(Entity entity) { anger.remove(entity.getUniqueId()); }
    }

    /** A plain hostile mob (a zombie), e.g. for vanish tests. */
    public static final class ZombieEntity extends MobEntity {
        ZombieEntity(StandInServer server, Location at) { super(server, UUID.randomUUID(), EntityType.ZOMBIE, at); }
    }

    public static final class ArmorStandEntity extends Living implements ArmorStand {
        ArmorStandEntity(StandInServer server, Location at) { super(server, UUID.randomUUID(), EntityType.ARMOR_STAND, at); }
    }

    // ------------------------------------------------------------------ other entities

    public static final class ItemEntity extends StandInEntity implements Item {
        private ItemStack stack;
        private int pickupDelay = 10;
        private boolean playerPickup = true, mobPickup = true, willAge = true;

        ItemEntity(StandInServer server, Location at, ItemStack stack) {
            super(server, UUID.randomUUID(), EntityType.ITEM, at);
            this.stack = stack.clone();
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setPickupDelay(int ticks) { this.pickupDelay = ticks; }
        @Override public void setCanPlayerPickup(boolean canPickup) { this.playerPickup = canPickup; }
        @Override public void setCanMobPickup(boolean canPickup) { this.mobPickup = canPickup; }
        @Override public void setWillAge(boolean willAge) { this.willAge = willAge; }

        @Override
        void tick() {
            super.tick();
            if (pickupDelay > 0) pickupDelay--;
            if (willAge && ticksLived >= 6000) remove();
        }
    }

    public static final class LightningEntity extends StandInEntity implements LightningStrike {
        private final boolean effect;

        LightningEntity(StandInServer server, Location at, boolean effect) {
            super(server, UUID.randomUUID(), EntityType.LIGHTNING_BOLT, at);
            this.effect = effect;
            setGravity(false);
        }

        @Override public boolean isEffect() { return effect; }

        @Override
        void tick() {
            super.tick();
            if (ticksLived >= 20) remove();
        }
    }

    /** A thrown or shot projectile; when it lands on a block the hit event fires. */
    public static class ProjectileEntity extends StandInEntity implements Projectile {
        private ProjectileSource shooter;
        protected boolean inBlock;

        ProjectileEntity(StandInServer server, EntityType type, Location at) { super(server, UUID.randomUUID(), type, at); }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { this.shooter = source; }

        @Override
        void landed(Location at) {
            if (inBlock) return;
            inBlock = true;
            // Only block hits fire ProjectileHitEvent here, never hits on entities, and the event
            // carries no hit face; Paper fires it for entity hits too and names the face struck.
            server.getPluginManager().callEvent(new org.bukkit.event.entity.ProjectileHitEvent(this,
                    at.clone().subtract(0, 1, 0).getBlock()));
            if (!(this instanceof AbstractArrow)) remove();
        }
    }

    public static final class ArrowEntity extends ProjectileEntity implements AbstractArrow {
        ArrowEntity(StandInServer server, EntityType type, Location at) { super(server, type, at); }

        @Override public boolean isInBlock() { return inBlock; }
    }

    public static final class FishHookEntity extends ProjectileEntity implements FishHook {
        FishHookEntity(StandInServer server, Location at) { super(server, EntityType.FISHING_BOBBER, at); }

        /**
         * Always UNHOOKED, unlike Paper, which also reports BOBBING and HOOKED_ENTITY.
         */
        @Override public HookState getState() { return isOnGround() ? HookState.UNHOOKED : HookState.UNHOOKED; }
    }

    public static final class FireworkEntity extends ProjectileEntity implements Firework {
        private StandInItemMeta.Firework meta = new StandInItemMeta.Firework();
        private int ticksToDetonate = -1;

        FireworkEntity(StandInServer server, Location at) {
            super(server, EntityType.FIREWORK_ROCKET, at);
            setGravity(false);
            setVelocity(new Vector(0, 0.05, 0));
        }

        @Override public FireworkMeta getFireworkMeta() { return meta.clone(); }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = ((StandInItemMeta.Firework) meta).clone();
            // Fixed flight time with no random part: power 1 gives 10 * 2 + 6 = 26 ticks, while
            // vanilla adds two random terms (0-5 and 0-6) in place of the 6.
            this.ticksToDetonate = 10 * (1 + this.meta.getPower()) + 6;
        }

        @Override public void setTicksToDetonate(int ticks) { this.ticksToDetonate = ticks; }

        /**
         * Only removes the rocket, unlike Paper, where detonating makes it explode with its
         * effects and fire FireworkExplodeEvent.
         */
        @Override
        public void detonate() { remove(); }

        @Override
        void tick() {
            super.tick();
            if (ticksToDetonate < 0) ticksToDetonate = 10 * (1 + meta.getPower()) + 6;
            if (ticksLived >= ticksToDetonate) detonate();
        }
    }

    public static final class BlockDisplayEntity extends StandInEntity implements BlockDisplay {
        private BlockData block = Material.AIR.createBlockData();
        private Transformation transformation = new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(1, 1, 1), new AxisAngle4f());
        private int interpolationDelay, interpolationDuration;

        BlockDisplayEntity(StandInServer server, Location at) {
            super(server, UUID.randomUUID(), EntityType.BLOCK_DISPLAY, at);
            setGravity(false);
        }

        @Override public BlockData getBlock() { return block; }
        @Override public void setBlock(BlockData block) { this.block = block.clone(); }
        @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
        @Override public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
        @Override public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    }

}
