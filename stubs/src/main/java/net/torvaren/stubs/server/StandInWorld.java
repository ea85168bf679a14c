/*
 * Part of the stand-in Paper server: a flat world (bedrock at y 0, stone up to 60, dirt, grass at 63,
 * air above; placed blocks are kept), with spawn, time, weather and its entities.
 */
package net.torvaren.stubs.server;

import com.destroystokyo.paper.ParticleBuilder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Squid;
import org.bukkit.entity.Warden;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private static final int GROUND = 63;

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private Location spawn;
    private volatile long time = 6000;
    private volatile boolean storm, thundering;
    private final Map<Long, Material> placed = new ConcurrentHashMap<>();
    private final Map<Long, StandInInventory> containers = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private volatile ParticleBuilder lastParticles;
    /** Particle draws and entity spawns per type since the last {@link #takeEffects()} (the console's effects line). */
    private final Map<String, Integer> drawn = new ConcurrentHashMap<>(), spawned = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5, GROUND + 1, 0.5);
    }

    /** ParticleBuilder.spawn(): remembers the last draw of the world and counts it (nothing is printed). */
    public static void particlesDrawn(ParticleBuilder builder) {
        if (builder.location().getWorld() instanceof StandInWorld world) {
            world.lastParticles = builder;
            world.drawn.merge(builder.particle().name(), 1, Integer::sum);
        }
    }

    /** "particles FLAME x3; spawned ARMOR_STAND x1" since the last call (then counts afresh), or "nothing". */
    public String takeEffects() {
        String particles = counts(drawn), entities = counts(spawned);
        if (particles.isEmpty() && entities.isEmpty()) return "nothing";
        return (particles.isEmpty() ? "" : "particles " + particles) + (particles.isEmpty() || entities.isEmpty() ? "" : "; ")
                + (entities.isEmpty() ? "" : "spawned " + entities);
    }

    private static String counts(Map<String, Integer> counts) {
        List<String> parts = new ArrayList<>();
        new java.util.TreeMap<>(counts).forEach((type, count) -> {
            parts.add(type + " x" + count);
            counts.computeIfPresent(type, (key, now) -> now - count == 0 ? null : now - count);
        });
        return String.join(", ", parts);
    }

    public ParticleBuilder lastParticles() { return lastParticles; }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }
    @Override public void setStorm(boolean storm) { this.storm = storm; if (!storm) thundering = false; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) players.add(p);
        return players;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        return all;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location center, double radius) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (type.isInstance(entity) && entity.getLocation().distanceSquared(center) <= radius * radius) found.add((T) entity);
        }
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        StandInEntity entity;
        // Only these seven types can be built here, and Mob gives a zombie; Paper spawns any
        // spawnable entity class.
        if (type == Squid.class) entity = new StandInEntity.SquidEntity(server, location);
        else if (type == Sheep.class) entity = new StandInEntity.SheepEntity(server, location);
        else if (type == Warden.class) entity = new StandInEntity.WardenEntity(server, location);
        else if (type == Mob.class) entity = new StandInEntity.ZombieEntity(server, location);
        else if (type == ArmorStand.class) entity = new StandInEntity.ArmorStandEntity(server, location);
        else if (type == BlockDisplay.class) entity = new StandInEntity.BlockDisplayEntity(server, location);
        else if (type == Firework.class) entity = new StandInEntity.FireworkEntity(server, location);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        T typed = type.cast(entity);
        if (setup != null) setup.accept(typed);
        return add(entity) ? typed : typed;
    }

    /** Adds a new entity after the spawn event; a cancelled spawn leaves it invalid. */
    boolean add(StandInEntity entity) {
        // Every entity gets a plain EntitySpawnEvent here, while Paper fires subclasses such as
        // CreatureSpawnEvent or ItemSpawnEvent where they apply.
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            entity.valid = false;
            return false;
        }
        entities.add(entity);
        spawned.merge(entity instanceof Item item ? "ITEM " + item.getItemStack().getType() : entity.getType().name(), 1, Integer::sum);
        return true;
    }

    @Override
    public Item dropItem(Location location, ItemStack item, Consumer<? super Item> setup) {
        StandInEntity.ItemEntity entity = new StandInEntity.ItemEntity(server, location, item);
        if (setup != null) setup.accept(entity);
        add(entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The offset is a fixed 0.25 on each axis, where Paper adds a random offset.
        return dropItem(location.clone().add(0.25, 0.25, 0.25), item, null);
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        StandInEntity.LightningEntity strike = new StandInEntity.LightningEntity(server, location, true);
        LightningStrikeEvent event = new LightningStrikeEvent(this, strike);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            entities.add(strike);
            spawned.merge("LIGHTNING", 1, Integer::sum);
        } else strike.valid = false;
        return strike;
    }

    /** A projectile a player launched; the launch event may cancel it. */
    boolean launch(StandInEntity.ProjectileEntity projectile) {
        org.bukkit.event.entity.ProjectileLaunchEvent event = new org.bukkit.event.entity.ProjectileLaunchEvent(projectile);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            projectile.valid = false;
            return false;
        }
        entities.add(projectile);
        return true;
    }

    void addEntity(StandInEntity entity) { entities.add(entity); }
    void removeEntity(StandInEntity entity) { entities.remove(entity); }
    Entity entity(UUID id) { return entities.stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null); }

    void tick() {
        time = (time + 1) % 24000;
        for (StandInEntity entity : entities) {
            if (entity.isValid()) entity.tick();
        }
    }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(x, y, z); }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    Material typeAt(int x, int y, int z) {
        Material set = placed.get(key(x, y, z));
        if (set != null) return set;
        if (y < 0) return Material.VOID_AIR;
        if (y == 0) return Material.BEDROCK;
        if (y <= 60) return Material.STONE;
        if (y < GROUND) return Material.DIRT;
        if (y == GROUND) return Material.GRASS_BLOCK;
        return Material.AIR;
    }

    /** A block position of this world. */
    final class StandInBlock implements Block {
        private final int x, y, z;

        StandInBlock(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

        @Override public World getWorld() { return StandInWorld.this; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }
        @Override public Material getType() { return typeAt(x, y, z); }

        @Override
        public void setType(Material type) {
            if (!type.isBlock()) throw new IllegalArgumentException(type + " is no block");
            // No physics or neighbour updates run here, unlike Paper's setType, which applies
            // physics by default.
            placed.put(key(x, y, z), type);
            containers.remove(key(x, y, z));
        }


        @Override
        public boolean breakNaturally(ItemStack tool, boolean triggerEffect, boolean dropExperience) {
            // The tool and both flags are ignored, and the drop is one item of the block's own
            // type rather than Paper's tool-dependent drops.
            Material type = getType();
            if (type.isAir() || type == Material.BEDROCK) return false;
            setType(Material.AIR);
            if (type.isItem()) dropItemNaturally(getLocation(), new ItemStack(type));
            return true;
        }
        @Override public boolean isEmpty() { return getType().isAir(); }
        @Override public boolean isPassable() { return !getType().isSolid(); }
        @Override public Block getRelative(int dx, int dy, int dz) { return new StandInBlock(x + dx, y + dy, z + dz); }
        @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

        @Override
        public BlockState getState() {
            Material type = getType();
            // Only chests and barrels give a Container here, with 27 slots; in Paper, other
            // container blocks such as hoppers and furnaces do too.
            if (type == Material.CHEST || type == Material.BARREL) {
                StandInInventory inventory = containers.computeIfAbsent(key(x, y, z), k -> new StandInInventory(27, InventoryType.CHEST,
                        net.kyori.adventure.text.Component.text(type == Material.CHEST ? "Chest" : "Barrel"), null));
                return new ContainerState(this, type, inventory);
            }
            return new State(this, type);
        }

        @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.getWorld() == getWorld() && b.x == x && b.y == y && b.z == z; }
        @Override public int hashCode() { return (int) key(x, y, z); }
    }

    private static class State implements BlockState {
        final Block block;
        final Material type;

        State(Block block, Material type) { this.block = block; this.type = type; }

        @Override public Block getBlock() { return block; }
        @Override public Material getType() { return type; }
        @Override public Location getLocation() { return block.getLocation(); }
    }

    private static final class ContainerState extends State implements Container {
        private final StandInInventory inventory;

        ContainerState(Block block, Material type, StandInInventory inventory) {
            super(block, type);
            this.inventory = inventory;
            inventory.holder(this);
        }

        @Override public Inventory getInventory() { return inventory; }
    }
}
