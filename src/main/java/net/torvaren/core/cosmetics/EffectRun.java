/*
 * Drives one cosmetic effect from start to end and supplies the frame context that the effect kind
 * draws through. Each scheduler tick calls frame, which stops the run when its world is gone, when
 * a following wearer is gone or in another world, or when no viewer remains. Otherwise it updates
 * the anchor and calls the kind. Entities created through spawn, drop, lightning or adopt are kept
 * in a list and removed in end, after the kind's own cleanup. Drawing goes through a shared budget
 * and spawner, and viewers are pruned on every tick.
 */
package net.torvaren.core.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.function.Consumer;

import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticEffectFrame;
import net.torvaren.api.cosmetics.CosmeticEffectKind;
import net.torvaren.api.cosmetics.CosmeticFrame;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticPoint;
import net.torvaren.api.cosmetics.CosmeticSpot;
import net.torvaren.shared.cosmetics.EffectScheduler;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One running effect instance. It supplies the frame context to its effect kind
 * and owns every temporary entity it spawns or adopts.
 */
final class EffectRun implements EffectScheduler.Run, CosmeticEffectFrame {

    /**
     * Shared context that supplies the server, entity tracker, budget, spawner, range, shape
     * evaluation and failure reporting.
     */
    private final PaperEffects effects;
    /**
     * Identifies the run to the entity tracker and seeds the random stream.
     */
    private final long id;

    /** Wearer identity. **/
    private final UUID player;
    private final Cosmetic cosmetic;
    private final CosmeticParticles look;
    private final String kindId;
    private final CosmeticEffectKind kind;
    private final World world;
    private final boolean follow;
    /** Whether this run is a preview. **/
    private final boolean preview;

    /**
     * Live audience, pruned on every frame; spawns, draws and sounds reach only these players.
     */
    private final List<Player> viewers;
    /**
     * Immutable activation-time audience used when hiding entities, so a viewer pruned after
     * leaving the world is still hidden if they are online.
     */
    private final List<Player> shownTo;
    private final int duration;

    /**
     * Every entity this run owns; an entry stays here after it turns invalid, until release or
     * end.
     */
    private final List<Entity> entities = new ArrayList<>();
    private final SplittableRandom random;

    /**
     * Position for the current tick; it is reassigned from the wearer each frame when following.
     */
    private Location anchor;
    private int tick;

    /**
     * Stores the state of one cosmetic animation.
     *
     * @param effects shared executor, spawner, and wear context
     * @param id instance identifier also used to seed the PRNG
     * @param player wearer identity
     * @param cosmetic resolved cosmetic definition
     * @param look particle look used by this run
     * @param kindId effect identity for error attribution
     * @param kind executable effect behavior
     * @param anchor first position, cloned defensively
     * @param follow whether the anchor follows the wearer each tick
     * @param preview whether this run is a preview
     * @param viewers render audience at activation
     * @param duration tick duration
     */
    EffectRun(PaperEffects effects, long id, UUID player, Cosmetic cosmetic, CosmeticParticles look,
              String kindId, CosmeticEffectKind kind, Location anchor, boolean follow, boolean preview,
              List<Player> viewers, int duration) {
        this.effects = effects;
        this.id = id;
        this.player = player;
        this.cosmetic = cosmetic;
        this.look = look;
        this.kindId = kindId;
        this.kind = kind;
        // The world is fixed at creation; later frames compare against it to stop on unload or a
        // change of world.
        this.world = anchor.getWorld();
        this.anchor = anchor.clone();
        this.follow = follow;
        this.preview = preview;
        this.viewers = new ArrayList<>(viewers);
        this.shownTo = List.copyOf(viewers);
        this.duration = duration;
        // Seed example: id 2 and least significant bits 5 give 2 * 31 + 5 = 67. The same id and
        // wearer always give the same random sequence.
        this.random = new SplittableRandom(id * 31L + player.getLeastSignificantBits());
    }

    @Override
    public int duration() {
        return duration;
    }

    /**
     * Runs one behavior tick after applying liveness policy and capturing the anchor.
     *
     * @param now zero-based tick inside this run
     * @return whether executable processing should continue
     */
    @Override
    public boolean frame(int now) {
        tick = now;
        // The world is looked up again by UID, so an unloaded world ends the run even though this
        // reference is still held.
        if (effects.server().getWorld(world.getUID()) == null) return false;
        if (follow) {
            Player wearer = effects.server().getPlayer(player);
            if (wearer == null || !wearer.getWorld().equals(world)) return false;
            // Only following runs move; others keep the cloned starting anchor.
            anchor = wearer.getLocation();
        }
        // Removes players who went offline or changed world; this must happen before the empty
        // check and before the kind draws.
        viewers.removeIf(viewer -> !viewer.isOnline() || !viewer.getWorld().equals(world));
        if (viewers.isEmpty()) return false;
        // The look's sound plays once, on the first tick, at volume 0.8 and pitch 1.0, and only
        // when the sound key is non-empty.
        if (now == 0 && !look.sound().isEmpty()) soundAt(anchor, look.sound(), 0.8f, 1.0f);
        try {
            kind.frame(this);
            return true;
        } catch (RuntimeException | LinkageError e) {
            effects.failed(kindId, e);
            return false;
        }
    }

    /**
     * Runs cleanup defensively and removes every entity registered by this run.
     */
    @Override
    public void end() {
        try {
            // A failing kind cleanup is reported without stopping the entity removal below.
            kind.end(this);
        } catch (RuntimeException | LinkageError e) {
            effects.failed(kindId, e);
        }
        // Hides from the activation audience, not the pruned one, so every player who saw an
        // entity is asked to hide it.
        for (Entity entity : List.copyOf(entities)) effects.entities().remove(entity, shownTo);
        // Clearing the list means a second end call finds nothing left to remove.
        entities.clear();
    }

    long id() {
        return id;
    }

    CosmeticEffectKind kind() {
        return kind;
    }

    boolean owner(UUID uuid) {
        return player.equals(uuid);
    }

    /**
     * Reports whether this run is a preview owned by the supplied viewer.
     *
     * @param viewer player to test
     * @return whether this is a preview and the viewer is the wearer
     */
    boolean previewing(UUID viewer) {
        return preview && player.equals(viewer);
    }

    /**
     * World used to reject cross-world drawing and optional follow.
     *
     * @return fixed run dimension
     */
    World world() {
        return world;
    }

    /**
     * Anchor captured for the current tick.
     *
     * @return defensive center clone
     */
    Location anchor() {
        // Returns a copy so callers cannot move the run's own anchor.
        return anchor.clone();
    }

    /**
     * Supplies the current wearer.
     *
     * @return online wearer, or {@code null}
     */
    Player wearer() {
        return effects.server().getPlayer(player);
    }

    /**
     * Supplies the current live render audience for direct per-player packet dispatch.
     *
     * @return defensive snapshot of admitted clients
     */
    List<Player> viewerPlayers() {
        // An immutable copy, so callers cannot prune or extend the live audience.
        return List.copyOf(viewers);
    }

    /**
     * PRNG seeded from run identity and wearer.
     *
     * @return deterministic instance randomness stream
     */
    SplittableRandom random() {
        return random;
    }

    /**
     * Snapshots every still-live adopted or engine-created entity matching the requested type.
     *
     * @param type exact accepted entity type and supertype
     * @return defensive current list; callers may mutate it safely
     */
    <T extends Entity> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Skips entities that are no longer valid but does not drop them from the run's list.
        for (Entity entity : entities) if (type.isInstance(entity) && entity.isValid()) found.add(type.cast(entity));
        return found;
    }

    /**
     * Spawns and privately registers an entity for this run.
     *
     * @param type polymorphic entity type requested from the world
     * @param at spawn coordinates, usually the current run anchor
     * @param setup type-specific AI, gravity, equipment, and movement configuration
     * @return live entity, or {@code null} when capacity or validity rejected it
     */
    <T extends Entity> T spawn(Class<T> type, Location at, Consumer<? super T> setup) {
        // Spawns for the current live viewers; a null result means quota or validity rejected it,
        // and nothing is kept.
        T entity = effects.entities().spawn(world, at, type, id, viewers, setup);
        if (entity != null) entities.add(entity);
        return entity;
    }

    /**
     * Drops a protected unpickable item visible only to the effect audience.
     *
     * @param at spawn coordinates, usually the current run anchor
     * @param stack item to show
     * @param setup item-specific configuration performed before reveal
     * @return live shielded item, or {@code null} when rejected
     */
    Item drop(Location at, ItemStack stack, Consumer<Item> setup) {
        // Same flow as spawn, using the tracker's item drop with pickup and aging disabled.
        Item item = effects.entities().drop(world, at, stack, id, viewers, setup);
        if (item != null) entities.add(item);
        return item;
    }

    /**
     * Strikes protected lightning only when the exact run recognizes it during the server event.
     *
     * @param at effect-only location; non-empty blocks are refused
     * @return {@code true} when the protected strike was created
     */
    boolean lightning(Location at) {
        // Returns false both when the block is occupied and when the strike was not recognized as
        // this run's.
        LightningStrike strike = effects.entities().lightning(world, at, id, viewers);
        if (strike == null) return false;
        entities.add(strike);
        return true;
    }

    /**
     * Immediately removes and hides one entity this run registered,
     * rather than leaving it until the run ends.
     */
    void release(Entity entity) {
        // Drops the entity from the list first, so end will not try to remove it again.
        entities.remove(entity);
        effects.entities().remove(entity, shownTo);
    }

    /**
     * Draws the run shape at a supplied origin.
     *
     * @param at source location for the shape offsets
     * @return {@code false} only when the per-tick emission budget rejects it
     */
    boolean drawShapeAt(Location at) {
        return drawAt(at, look, shape());
    }

    /**
     * Draws arbitrary points after empty-input, empty-audience, and budget checks.
     *
     * @param at origin for the point group
     * @param with look used by this group
     * @param points absolute or center-relative offsets
     * @return {@code false} only when the emission budget rejects the points
     */
    boolean drawAt(Location at, CosmeticParticles with, List<CosmeticPoint> points) {
        // Empty input counts as a success and takes nothing from the budget.
        if (points.isEmpty() || viewers.isEmpty()) return true;
        // Cost is points times viewers; for example, 50 points for 4 viewers takes 200 from the
        // per-tick budget, and a refusal returns false without drawing.
        if (!effects.budget().take(points.size() * viewers.size())) return false;
        effects.spawner().spawn(world, at.getX(), at.getY(), at.getZ(), with, points, viewers,
                effects.range());
        return true;
    }

    /**
     * Sends one sound event to the admitted audience at a chosen origin.
     *
     * @param at simulated sound source
     * @param key namespaced sound event
     * @param volume nonnegative Minecraft volume
     * @param pitch nominal Minecraft pitch
     */
    void soundAt(Location at, String key, float volume, float pitch) {
        effects.spawner().sound(world, at.getX(), at.getY(), at.getZ(), key, volume, pitch, viewers);
    }

    /**
     * Evaluates the shape point set for this exact rendered tick.
     *
     * @return current offsets in emission order
     */
    List<CosmeticPoint> shape() {
        // Evaluates the shape for the current tick and anchor yaw, so a following run's shape
        // turns with the wearer.
        return effects.points(new CosmeticFrame(player, tick, anchor.getYaw(), false, look));
    }

    @Override
    public UUID player() {
        return player;
    }

    @Override
    public Cosmetic cosmetic() {
        return cosmetic;
    }

    @Override
    public CosmeticParticles look() {
        return look;
    }

    @Override
    public CosmeticSpot spot() {
        // Built from the anchor captured this tick, so it matches what drawShape and sound use.
        return CosmeticSpot.of(world.getName(), anchor.getX(), anchor.getY(), anchor.getZ(), anchor.getYaw());
    }

    @Override
    public int tick() {
        return tick;
    }

    @Override
    public boolean preview() {
        return preview;
    }

    @Override
    public List<UUID> viewers() {
        // Reports the pruned audience, not the activation snapshot.
        return viewers.stream().map(OfflinePlayer::getUniqueId).toList();
    }

    @Override
    public boolean drawShape() {
        return drawShapeAt(anchor);
    }

    @Override
    public boolean draw(List<CosmeticPoint> points) {
        return draw(look, points);
    }

    /**
     * Sends at most 200 effect points at the anchor.
     *
     * @param with render look
     * @param points offset sequence
     * @return {@code false} when an argument is {@code null} or the emission budget rejects the points
     */
    @Override
    public boolean draw(CosmeticParticles with, List<CosmeticPoint> points) {
        if (with == null || points == null) return false;
        // A longer list is cut to its first 200 points; for example, 350 points draw only indices
        // 0 to 199, through a subList view rather than a copy.
        List<CosmeticPoint> limited = points.size() <= 200
                ? points : points.subList(0, 200);
        return drawAt(anchor, with, limited);
    }

    @Override
    public void sound(String key, float volume, float pitch) {
        soundAt(anchor, key, volume, pitch);
    }

    /**
     * Hands an existing same-world entity to this run for lifecycle and concealment.
     *
     * @param entity UUID of a nonplayer entity in {@link #world()}
     * @return {@code true} when ownership and initial exposure succeeded
     */
    @Override
    public boolean adopt(UUID entity) {
        // Lookup is server-wide, so the world check that follows is still needed.
        Entity found = entity == null ? null : effects.server().getEntity(entity);
        // Players are never adopted, so a run cannot hide or remove a real player.
        if (found == null || found instanceof Player || !found.getWorld().equals(world)) return false;
        effects.entities().adopt(found, id, viewers);
        // The contains check keeps the list free of duplicates when the same entity is adopted
        // again, although its marker and visibility are applied again.
        if (!entities.contains(found)) entities.add(found);
        return true;
    }
}
