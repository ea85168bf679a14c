/*
 * Supplies the named built-in effect kinds and the helpers behind them. kinds() maps each name to
 * a callback invoked once per frame; all but particles go through built(), so they act only when
 * the frame is an EffectRun. Each callback reads the run's tick, duration, first/last flags and
 * seeded random to decide what to do on that frame. Entities spawned on the first frame are read
 * back through run.entities on later frames. duration() raises a configured length to the kind's
 * minimum so multi-tick effects have room, and ParticleSpawner resolves the item and block
 * variants used by fountain and tombstone.
 */
package net.torvaren.core.cosmetics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.function.Consumer;

import net.torvaren.api.cosmetics.CosmeticEffectFrame;
import net.torvaren.api.cosmetics.CosmeticEffectKind;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticPoint;
import net.torvaren.shared.cosmetics.CosmeticShapes;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.EntityEffect;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Squid;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Built-in {@link CosmeticEffectKind} implementations.
 */
final class BuiltInEffects {

    /** Built-in effect names. */
    static final String PARTICLES = "particles";
    /**
     * Each name is a key in kinds() and, for the longer effects, in MINIMUM.
     */
    static final String LIGHTNING = "lightning";
    static final String LIGHTNING_STORM = "lightning-storm";
    static final String SQUID = "squid";
    static final String FOUNTAIN = "fountain";
    static final String TOMBSTONE = "tombstone";
    static final String FIREWORK = "firework";
    static final String FIREWORKS = "fireworks";
    static final String TOTEM = "totem";
    static final String SHEEP = "sheep";

    /**
     * Every built-in effect name.
     */
    static final List<String> NAMES = List.of(PARTICLES,
            LIGHTNING, LIGHTNING_STORM, SQUID, FOUNTAIN, TOMBSTONE, FIREWORK, FIREWORKS,
            TOTEM, SHEEP);

    /** Minimum durations the longer effects need to play out. */
    private static final Map<String, Integer> MINIMUM = Map.of(
            LIGHTNING, 10, LIGHTNING_STORM, 40,
            SQUID, 20, FOUNTAIN, 30, TOMBSTONE, 40,
            FIREWORK, 4, FIREWORKS, 40,
            SHEEP, 40);

    /**
     * Upward offset in blocks added to lightning points and to surface() results.
     */
    private static final double LIFT = 0.05;

    /** Default palette; a look's own colours replace it. */
    private static final List<Integer> RAINBOW = List.of(0xF87171, 0xFB923C, 0xFACC15, 0x4ADE80, 0x22D3EE, 0xA78BFA);

    /** Firework types picked from for the show. */
    private static final List<FireworkEffect.Type> SHOW_TYPES = List.of(
            FireworkEffect.Type.BALL, FireworkEffect.Type.BALL_LARGE,
            FireworkEffect.Type.STAR, FireworkEffect.Type.BURST);

    /** Eight-note pitch sequence for the sheep chorus. */
    private static final float[] MELODY = {1.0F, 1.26F, 1.5F, 2.0F, 1.5F, 1.26F, 1.0F, 0.75F};

    /** Small vanilla puffs reused by several effects. */
    private static final CosmeticParticles CLOUD = CosmeticParticles.of("point", "cloud")
            .withCount(2).withSpread(0.1);
    /**
     * Puff drawn over each sheep on the sheep effect's last frame.
     */
    private static final CosmeticParticles POOF = CosmeticParticles.of("point", "poof")
            .withCount(8).withSpread(0.3).withSpeed(0.02);
    /**
     * A single point at the relative origin, so drawAt places a look exactly at the given
     * location.
     */
    private static final List<CosmeticPoint> HERE = List.of(CosmeticPoint.of(0, 0, 0));

    /**
     * Resolved once from whichever of the two enum names exists in the running server API; when
     * neither exists it stays null and totem() plays a sound instead.
     */
    private static final EntityEffect TOTEM_EFFECT =
            entityEffect("PROTECTED_FROM_DEATH", "TOTEM_RESURRECT");

    /**
     * Static holder only; the throwing constructor keeps it from being instantiated, even by
     * reflection.
     */
    private BuiltInEffects() {
        throw new AssertionError();
    }

    /** The built-in kind map keyed by name — the inventory of {@link #NAMES}. */
    static Map<String, CosmeticEffectKind> kinds(final ParticleSpawner spawner) {
        final Map<String, CosmeticEffectKind> kinds = new LinkedHashMap<>();
        // particles accepts any frame, not just an EffectRun, so it also works under the bare API
        // frame.
        kinds.put(PARTICLES, BuiltInEffects::particles);
        kinds.put(LIGHTNING, built(BuiltInEffects::lightning));
        kinds.put(LIGHTNING_STORM, built(BuiltInEffects::storm));
        kinds.put(SQUID, built(BuiltInEffects::squid));
        // fountain and tombstone capture the spawner in lambdas, since they need it to resolve
        // item and block variants.
        kinds.put(FOUNTAIN, built(run -> fountain(run, spawner)));
        kinds.put(TOMBSTONE, built(run -> tombstone(run, spawner)));
        kinds.put(FIREWORK, built(BuiltInEffects::firework));
        kinds.put(FIREWORKS, built(BuiltInEffects::fireworks));
        kinds.put(TOTEM, built(BuiltInEffects::totem));
        kinds.put(SHEEP, built(BuiltInEffects::sheep));
        // Map.copyOf returns an unmodifiable map, so callers cannot add or replace kinds.
        return Map.copyOf(kinds);
    }

    /**
     * The duration to run a built-in for: the configured one, raised to the kind's minimum.
     *
     * @param kind       built-in name
     * @param configured configured duration
     * @return the larger of the configured duration and the kind's minimum ({@code 0} when none)
     */
    static int duration(final String kind, final int configured) {
        // For example, duration("lightning-storm", 20) gives max(20, 40) = 40, while "particles"
        // has no entry and keeps its configured value, even 0.
        return Math.max(configured, MINIMUM.getOrDefault(kind, 0));
    }

    /** A shape at the anchor — the particle helper's bare effect. */
    static void particles(final CosmeticEffectFrame frame) {
        // One-shot effects draw once; longer ones draw on even ticks.
        if (frame.duration() == 0 || frame.tick() % 2 == 0) {
            frame.drawShape();
        }
    }

    /** Adapts a run-record helper to the API's deliberately light interface. */
    private static CosmeticEffectKind built(final Consumer<EffectRun> frame) {
        // Frames that are not an EffectRun are ignored silently, so these kinds draw nothing under
        // a plain CosmeticEffectFrame.
        return effect -> {
            if (effect instanceof EffectRun run) {
                frame.accept(run);
            }
        };
    }

    /** One bolt on the first frame, its shape drawn over the opening ticks. */
    private static void lightning(final EffectRun run) {
        if (run.first()) {
            // Lifted slightly above the anchor.
            final Location at = run.anchor().add(0, LIFT, 0);
            // lightning() reports false when real lightning is not used; a particle bolt with
            // thunder is drawn at the same point instead.
            if (!run.lightning(at)) {
                fallbackBolt(run, at);
            }
        }
        // The shape is drawn on even ticks up to 8, then the effect only lingers until its
        // duration ends.
        if (run.tick() % 2 == 0 && run.tick() <= 8) {
            run.drawShape();
        }
    }

    /** Several bolts at seeded random points, staggered across the effect. */
    private static void storm(final EffectRun run) {
        final CosmeticParticles look = run.look();
        // A look with zero or negative points or radius falls back to 6 bolts within 5 blocks.
        final int bolts = look.points() > 0 ? look.points() : 6;
        final double radius = look.radius() > 0 ? look.radius() : 5.0;
        // The last 10 ticks stay free of new bolts; a duration of 11 or less gives a span of 1,
        // which puts every bolt on tick 0.
        final int span = Math.max(1, run.duration() - 10);
        for (int bolt = 0; bolt < bolts; bolt++) {
            // Bolts are spread evenly across the span.
            if (bolt * span / bolts != run.tick()) {
                continue;
            }
            final SplittableRandom random = run.random();
            final double angle = random.nextDouble() * Math.PI * 2;
            // Reach runs from 1.5 up to the radius (at least 2.0): radius 5 gives 1.5 to 5, and
            // radius 1 gives 1.5 to 2.
            final double reach = 1.5 + random.nextDouble() * Math.max(0.5, radius - 1.5);
            final Location around = run.anchor().add(Math.cos(angle) * reach, 0, Math.sin(angle) * reach);
            // Strike the ground under the picked point.
            final Location ground = surface(around);
            final Location at = ground != null ? ground : around.add(0, LIFT, 0);
            // When no ground is found, real lightning is not attempted and only the particle bolt
            // appears.
            if (ground == null || !run.lightning(at)) {
                fallbackBolt(run, at);
            }
            // Each strike point also gets a burst in the look, whether the bolt was real or drawn.
            run.drawAt(at, look, CosmeticShapes.burst(0.6, 0.3, 12, 0.0, look));
        }
        // Setting the look's shape to "none" suppresses only the anchor shape; bolts and bursts
        // still appear.
        if (!"none".equals(look.shape()) && run.tick() % 2 == 0) {
            run.drawShape();
        }
    }

    /** A squid spawned at the anchor that climbs and is released on the last frame. */
    private static void squid(final EffectRun run) {
        if (run.first()) {
            // The squid is spawned 0.3 above the anchor with gravity off. The return leaves the
            // first frame with nothing else to do.
            run.spawn(Squid.class, run.anchor().add(0, 0.3, 0), squid -> squid.setGravity(false));
            return;
        }
        final List<Squid> squids = run.entities(Squid.class);
        // Once the squid is gone, for example killed or never spawned, every later frame does
        // nothing.
        if (squids.isEmpty()) {
            return;
        }
        // Only the first squid is driven; the effect spawns exactly one.
        final Squid squid = squids.getFirst();
        final Location at = squid.getLocation();
        if (run.last()) {
            // The shape and a squirt sound where the squid ends up.
            run.drawShapeAt(at);
            run.soundAt(at, "entity.squid.squirt", 1.0F, 1.0F);
            // The squid is handed to release on the last frame instead of being moved further.
            run.release(squid);
            return;
        }
        // Gravity is off, so the effect keeps it climbing.
        squid.setVelocity(new Vector(0, 0.5, 0));
        // Yaw grows by 35 degrees each frame so the squid spins as it climbs, while pitch stays
        // level.
        squid.setRotation(at.getYaw() + 35.0F, 0.0F);
        // A sparse cloud trail every other tick.
        if (run.tick() % 2 == 0) {
            run.drawAt(at, CLOUD, HERE);
        }
    }

    /** Items arcing out of the anchor over the first three fifths of the effect. */
    private static void fountain(final EffectRun run, final ParticleSpawner spawner) {
        final CosmeticParticles look = run.look();
        final int total = look.points() > 0 ? look.points() : 20;
        // The spawning phase is three fifths of the duration, at least 1; the 30-tick minimum
        // gives 18 ticks.
        final int spawning = Math.max(1, run.duration() * 3 / 5);
        // Spread the spawns across the first phase instead of dumping them in one frame.
        final int before = (int) ((long) total * run.tick() / spawning);
        final int after = (int) Math.min(total, (long) total * (run.tick() + 1L) / spawning);
        final Location mouth = run.anchor().add(0, 0.6, 0);
        // A variant that the spawner cannot resolve to an item falls back to a cookie.
        final ItemStack stack = spawner.item(look.variant()).orElseGet(() -> new ItemStack(Material.COOKIE));
        final SplittableRandom random = run.random();
        // The tick < spawning guard stops all drops after the first phase, even though after is
        // clamped to total.
        for (int item = before; item < after && run.tick() < spawning; item++) {
            // Each item gets a horizontal kick of up to 0.15 either way and a lift between 0.42
            // and 0.62.
            final Vector arc = new Vector((random.nextDouble() - 0.5) * 0.3, 0.42 + random.nextDouble() * 0.2,
                    (random.nextDouble() - 0.5) * 0.3);
            // Each drop gets its own clone, so the dropped items never share one stack.
            run.drop(mouth, stack.clone(), dropped -> dropped.setVelocity(arc));
        }
        // The shape is drawn at the mouth while items spawn.
        if (run.tick() % 2 == 0 && run.tick() < spawning) {
            run.drawShapeAt(mouth);
        }
    }

    /** A two-display tombstone that grows out of the ground and sinks back before the end. */
    private static void tombstone(final EffectRun run, final ParticleSpawner spawner) {
        if (run.first()) {
            final Location base = run.anchor();
            // Pitch is zeroed so the displays spawn level whatever the anchor's pitch.
            base.setPitch(0.0F);
            final BlockData stone = spawner.block(run.look().variant())
                    .orElseGet(Material.CHISELED_STONE_BRICKS::createBlockData);
            // Both parts start flat and grow on tick 2.
            run.spawn(BlockDisplay.class, base, display -> {
                display.setBlock(stone);
                // The stone is 0.7 wide and 0.2 deep and starts 0.001 high, so it is invisible
                // until it grows.
                display.setTransformation(shape(-0.35F, -0.1F, 0.7F, 0.001F, 0.2F));
            });
            run.spawn(BlockDisplay.class, base, display -> {
                display.setBlock(Material.COARSE_DIRT.createBlockData());
                // The dirt base is 0.8 wide and a full block deep, offset 0.1 in z from the stone,
                // and also starts flat.
                display.setTransformation(shape(-0.4F, 0.1F, 0.8F, 0.001F, 1.0F));
            });
            return;
        }
        final List<BlockDisplay> parts = run.entities(BlockDisplay.class);
        // Index 0 is treated as the stone and index 1 as the dirt, matching the spawn order above.
        // If either display is missing, no animation runs.
        if (run.tick() == 2 && parts.size() == 2) {
            grow(parts.get(0), shape(-0.35F, -0.1F, 0.7F, 0.95F, 0.2F));
            // The stone rises to 0.95 blocks and the dirt to a 0.12-block mound over the 10-tick
            // interpolation.
            grow(parts.get(1), shape(-0.4F, 0.1F, 0.8F, 0.12F, 1.0F));
        }
        // Sinking starts 12 ticks before the end (tick 28 of 40), so with a 10-tick interpolation
        // both parts are flat about 2 ticks before the effect ends.
        if (run.tick() == run.duration() - 12 && parts.size() == 2) {
            grow(parts.get(0), shape(-0.35F, -0.1F, 0.7F, 0.001F, 0.2F));
            grow(parts.get(1), shape(-0.4F, 0.1F, 0.8F, 0.001F, 1.0F));
        }
        // Particles are drawn every fourth tick for the whole effect.
        if (run.tick() % 4 == 0) {
            run.drawShape();
        }
    }

    /** Instantly detonated rockets above and around the anchor on the first frame. */
    private static void firework(final EffectRun run) {
        if (!run.first()) {
            return;
        }
        final CosmeticParticles look = run.look();
        // The variant names a firework type, such as "star"; missing or unknown names give
        // BALL_LARGE.
        final FireworkEffect.Type type = fireworkType(look.variant(),
                FireworkEffect.Type.BALL_LARGE);
        // One colour per configured swatch, at least one.
        final List<Color> colors = colors(look, run.random(), Math.max(1, look.colors().size()));
        // Points double as rocket count, clamped to 1..5.
        final int rockets = Math.clamp(look.points(), 1, 5);
        for (int index = 0; index < rockets; index++) {
            // The first rocket sits at the anchor; the rest are scattered around it.
            final Location at = run.anchor().add(index == 0 ? 0 : (run.random().nextDouble() - 0.5) * 1.6,
                    1.2,
                    index == 0 ? 0 : (run.random().nextDouble() - 0.5) * 1.6);
            // Power 0 and the immediate detonate() below make each rocket burst where it spawns.
            final Firework rocket = run.spawn(Firework.class, at, spawned ->
                    spawned.setFireworkMeta(meta(spawned, type, colors,
                            // Only stars flicker.
                            type == FireworkEffect.Type.STAR, true, 0)));
            // A spawn that failed or was blocked comes back null and is skipped.
            if (rocket != null) {
                rocket.detonate();
            }
        }
        if (!"none".equals(look.shape())) {
            run.drawShape();
        }
    }

    /** A seeded salvo over the anchor: varied shapes and palettes, some with the crackle. */
    private static void fireworks(final EffectRun run) {
        final CosmeticParticles look = run.look();
        // The defaults are 8 rockets within 3 blocks when the look leaves points or radius unset.
        final int rockets = look.points() > 0 ? look.points() : 8;
        final double radius = look.radius() > 0.0 ? look.radius() : 3.0;
        // Leave 25 ticks after the last launch so its burst can finish.
        final int span = Math.max(1, run.duration() - 25);
        // Random values are drawn only for rockets launching this tick, in a fixed order per
        // rocket.
        final SplittableRandom random = run.random();
        for (int rocket = 0; rocket < rockets; rocket++) {
            if (rocket * span / rockets != run.tick()) {
                continue;
            }
            // sqrt(u) spreads rockets over the disc's area instead of clumping at its centre.
            final double angle = random.nextDouble() * Math.PI * 2;
            final double reach = radius * Math.sqrt(random.nextDouble());
            final Location at = run.anchor().add(Math.cos(angle) * reach, 0.2, Math.sin(angle) * reach);
            final FireworkEffect.Type type = SHOW_TYPES.get(random.nextInt(SHOW_TYPES.size()));
            // Each rocket takes two palette colours, or the whole palette when it has two or
            // fewer.
            final List<Color> colors = colors(look, random, 2);
            final boolean flicker = random.nextBoolean();
            final boolean trail = random.nextBoolean();
            final int fuse = 14 + random.nextInt(10); // ~0.7-1.2 s: separate pops, not one flash
            final Firework launched = run.spawn(Firework.class, at, spawned ->
                    spawned.setFireworkMeta(meta(spawned, type, colors, flicker, trail, 1)));
            if (launched != null) {
                // The explicit fuse of 14 to 23 ticks replaces the flight time that power 1 would
                // give.
                launched.setTicksToDetonate(fuse);
                // The launch sound plays only when the rocket actually spawned.
                run.soundAt(at, "entity.firework_rocket.launch", 1.5F, 1.0F);
            }
        }
        if (!"none".equals(look.shape()) && run.tick() % 2 == 0) {
            run.drawShape();
        }
    }

    /** The totem animation on the wearer for all viewers, or the totem sound when that is not possible. */
    private static void totem(final EffectRun run) {
        if (run.first()) {
            final Player wearer = run.wearer();
            // The entity effect is sent only while the wearer is in the run's world; otherwise the
            // sound plays at the anchor.
            if (wearer != null && wearer.getWorld().equals(run.world())
                    && TOTEM_EFFECT != null) {
                // Each viewer player is sent the animation on the wearer's entity.
                run.viewerPlayers().forEach(viewer ->
                        viewer.sendEntityEffect(TOTEM_EFFECT, wearer));
            } else {
                // No wearer in this world or no effect constant: play the sound instead.
                run.soundAt(run.anchor(), "item.totem.use", 0.8F, 1.0F);
            }
        }
        // The shape is drawn on even ticks up to 10, after the one-time totem cue.
        if (run.tick() % 2 == 0 && run.tick() <= 10) {
            run.drawShape();
        }
    }

    /** A ring of sheep that change colour, hop and play a note melody. */
    private static void sheep(final EffectRun run) {
        final CosmeticParticles look = run.look();
        // The flock size defaults to 6 and is clamped to 1..16.
        final int count = Math.clamp(look.points() > 0 ? look.points() : 6, 1, 16);
        final double radius = look.radius() > 0.0 ? look.radius() : 2.4;
        final DyeColor[] dyes = DyeColor.values();
        if (run.first()) {
            for (int index = 0; index < count; index++) {
                // Sheep are evenly spaced on the ring: six sheep sit 60 degrees apart at radius
                // 2.4.
                final double angle = 2 * Math.PI * index / count;
                final Location at = run.anchor().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                // Skip spots where a sheep would be stuck in a block.
                if (!at.getBlock().isPassable() || !at.clone().add(0, 1, 0).getBlock().isPassable()) {
                    continue;
                }
                // Every third dye, offset per sheep.
                final int shade = index * 3;
                // Sheep with an odd index spawn as babies.
                final boolean baby = index % 2 == 1;
                run.spawn(Sheep.class, at, sheep -> {
                    sheep.setColor(dyes[Math.floorMod(shade, dyes.length)]);
                    if (baby) {
                        sheep.setBaby();
                    }
                });
            }
            return;
        }
        final List<Sheep> flock = run.entities(Sheep.class);
        // On the last frame every sheep still present gets a poof, and the closing baa plays.
        if (run.last()) {
            for (final Sheep sheep : flock) {
                run.drawAt(sheep.getLocation().add(0, 0.5, 0), POOF, HERE);
            }
            // A closing baa.
            run.soundAt(run.anchor(), "entity.sheep.ambient", 0.8F, 1.2F);
            return;
        }
        final SplittableRandom random = run.random();
        for (int index = 0; index < flock.size(); index++) {
            final Sheep sheep = flock.get(index);
            // Wool wave, phase-shifted per sheep.
            if (run.tick() % 4 == 0) {
                // Each sheep's colour moves one step every 4 ticks from its own offset of index ×
                // 3.
                sheep.setColor(dyes[Math.floorMod(index * 3 + run.tick() / 4, dyes.length)]);
            }
            // Staggered bounces, only from the ground.
            if ((run.tick() + index * 3) % 10 == 0 && sheep.isOnGround()) {
                sheep.setVelocity(new Vector((random.nextDouble() - 0.5) * 0.2, 0.42,
                        (random.nextDouble() - 0.5) * 0.2));
            }
        }
        if (run.tick() % 5 == 0 && !flock.isEmpty()) {
            // Every 5 ticks the next of the eight pitches plays, and the singer rotates through
            // the flock in step.
            final float pitch = MELODY[Math.floorMod(run.tick() / 5, MELODY.length)];
            run.soundAt(run.anchor(), "block.note_block.bit", 0.7F, pitch);
            final Sheep singer = flock.get(Math.floorMod(run.tick() / 5, flock.size()));
            // The look itself is drawn 1.3 blocks above the singing sheep.
            run.drawAt(singer.getLocation().add(0, 1.3, 0), look, HERE);
        }
    }

    /**
     * A jittered polyline from the bottom to {@code height} — the sampled shape of a bolt.
     *
     * @param height vertical extent in blocks
     * @param steps  number of segments
     * @param random the seeded source for the jitter
     * @return the bolt's points, bottom (relative y 0) first
     */
    static List<CosmeticPoint> bolt(final double height, final int steps, final SplittableRandom random) {
        // The bolt has steps + 1 points at evenly rising heights; bolt(7.0, 24) gives 25 points
        // 7/24 of a block apart.
        final List<CosmeticPoint> points = new ArrayList<>(steps + 1);
        double x = 0;
        double z = 0;
        for (int step = 0; step <= steps; step++) {
            points.add(CosmeticPoint.of(x, height * step / steps, z));
            // Random horizontal jitter per step.
            x += (random.nextDouble() - 0.5) * 0.5;
            z += (random.nextDouble() - 0.5) * 0.5;
        }
        return points;
    }

    /** A particle bolt and thunder sound for when real lightning is not used. */
    private static void fallbackBolt(final EffectRun run, final Location at) {
        // A 7-block, 24-segment end_rod line is drawn upward from the strike point.
        run.drawAt(at, CosmeticParticles.of("point", "end_rod"), bolt(7.0, 24, run.random()));
        run.soundAt(at, "entity.lightning_bolt.thunder", 0.6F, 1.2F);
    }

    /**
     * Scans from two blocks above {@code around} down to four below for the first empty block
     * resting on a non-empty one.
     *
     * @param around the point to scan around
     * @return the centre of that block, lifted slightly, or {@code null} when the scan finds none
     */
    private static Location surface(final Location around) {
        final Block start = around.getBlock();
        // The scan runs top-down over seven blocks, so the highest air block resting on a non-air
        // block wins. Water and plants count as non-empty here.
        for (int dy = 2; dy >= -4; dy--) {
            final Block block = start.getRelative(0, dy, 0);
            if (block.isEmpty() && !block.getRelative(BlockFace.DOWN).isEmpty()) {
                // The block's corner location is moved to its centre and lifted by LIFT.
                return block.getLocation().add(0.5, LIFT, 0.5);
            }
        }
        return null;
    }

    /**
     * Scale is applied from the display's corner, so the translation centres it; a stone with x
     * -0.35 and width 0.7 spans -0.35 to 0.35 around the anchor.
     */
    private static Transformation shape(final float x, final float z, final float width,
                                        final float height, final float depth) {
        return new Transformation(new Vector3f(x, 0, z), new AxisAngle4f(),
                new Vector3f(width, height, depth), new AxisAngle4f());
    }

    /** Interpolates the display to the given transformation over 10 ticks. */
    private static void grow(final BlockDisplay display, final Transformation to) {
        // A zero delay starts the interpolation at once, and it runs over 10 ticks.
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(10);
        display.setTransformation(to);
    }

    private static FireworkMeta meta(final Firework firework, final FireworkEffect.Type type,
                                     final List<Color> colors, final boolean flicker, final boolean trail,
                                     final int power) {
        final FireworkMeta meta = firework.getFireworkMeta();
        // Existing effects are cleared so only the new one applies to the rocket.
        meta.clearEffects();
        // Colours fade to white.
        meta.addEffect(FireworkEffect.builder()
                .with(type).withColor(colors).withFade(Color.WHITE)
                .flicker(flicker).trail(trail).build());
        // Power sets the flight time: firework() uses 0 and fireworks() uses 1 with an explicit
        // fuse.
        meta.setPower(power);
        return meta;
    }

    /**
     * The whole palette when {@code count} covers it; otherwise {@code count} consecutive
     * palette colours from a seeded random start.
     */
    private static List<Color> colors(final CosmeticParticles look, final SplittableRandom random,
                                      final int count) {
        // A look's own colours replace the default palette entirely rather than adding to it.
        final List<Integer> palette = look.colors().isEmpty() ? RAINBOW : look.colors();
        final List<Color> colors = new ArrayList<>(count);
        if (count >= palette.size()) {
            palette.forEach(color -> colors.add(Color.fromRGB(color)));
            return colors;
        }
        final int start = random.nextInt(palette.size());
        for (int index = 0; index < count; index++) {
            // The palette wraps around: with six colours, a count of 2 and a start of 5, the
            // indices are 5 and 0.
            colors.add(Color.fromRGB(palette.get((start + index) % palette.size())));
        }
        return colors;
    }

    /** The first entity effect that exists under one of the given names, or {@code null}. */
    private static EntityEffect entityEffect(final String... names) {
        for (final String name : names) {
            try {
                // The first name that exists is returned; an unknown name throws and the loop
                // tries the next one.
                return EntityEffect.valueOf(name);
            } catch (final IllegalArgumentException ignored) {
                // Try the next name.
            }
        }
        return null;
    }

    /** Resolves a firework-type variant by name, falling back to {@code fallback}. */
    static FireworkEffect.Type fireworkType(final String variant, final FireworkEffect.Type fallback) {
        // Matching ignores case, so "star" gives STAR. Null, empty or unknown variants give the
        // fallback.
        if (variant == null || variant.isEmpty()) {
            return fallback;
        }
        try {
            return FireworkEffect.Type.valueOf(variant.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
