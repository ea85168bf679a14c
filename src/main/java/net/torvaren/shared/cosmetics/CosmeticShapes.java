/*
 * Turns a cosmetic frame's look and tick into a list of particle offsets. render first looks for a
 * plugin renderer registered under the look's shape; otherwise it uses the static builtIn switch.
 * That switch resolves each built-in shape's radius, point count and spin from the look, using
 * per-shape defaults, and passes them to one geometry method. The geometry methods depend only on
 * their arguments, so a given tick and look always give the same points. Animation comes only from
 * the tick feeding into phases, cycle fractions and hashed noise. The only mutable state is the
 * concurrent map of plugin renderers, so registering and rendering may overlap.
 */
package net.torvaren.shared.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.torvaren.api.cosmetics.CosmeticFrame;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticPoint;
import net.torvaren.api.cosmetics.CosmeticRenderer;
import net.torvaren.api.event.Subscription;

/**
 * Shape catalog for cosmetics.
 *
 * <p>Plugins can register extra {@link CosmeticRenderer}s and they render
 * through the same pipeline.
 */
public final class CosmeticShapes {

    public static final String POINT = "point";
    public static final String RING = "ring";
    public static final String HALO = "halo";
    public static final String SPIRAL = "spiral";
    public static final String ORBIT = "orbit";
    public static final String WINGS = "wings";
    public static final String BURST = "burst";
    public static final String HEART = "heart";
    public static final String PILLAR = "pillar";
    public static final String NONE = "none";
    public static final String WAVE = "wave";
    public static final String RINGS = "rings";
    public static final String METEOR = "meteor";
    public static final String RAIN = "rain";
    public static final String SWIRL = "swirl";
    public static final String GHOST = "ghost";
    public static final String CROWN = "crown";
    public static final String GYRO = "gyro";
    /**
     * This id carries a hyphen and is the one built-in spelled differently from its constant's
     * name.
     */
    public static final String CLOUD = "rain-cloud";

    /**
     * register rejects every id in this list, and render sends only these ids to builtIn. POINT is
     * listed but has no case in builtIn, so it draws through the default single point.
     */
    public static final List<String> BUILT_IN = List.of(
            POINT, RING, HALO, SPIRAL, ORBIT, WINGS,
            BURST, HEART, PILLAR, NONE,
            WAVE, RINGS, METEOR, RAIN, SWIRL, GHOST, CROWN, GYRO, CLOUD
    );

    /** Wave ring cycle length, in ticks. */
    static final int WAVE_PERIOD = 20;
    /** Rings rise this far over one cycle. */
    static final double RINGS_HEIGHT = 2.4;
    /** Number of stacked rings. */
    static final int RINGS_COUNT = 3;
    /** Meteors start this far above the hover point. */
    static final double METEOR_TOP = 6.0;
    /** Meteor fall cycle length, in ticks. */
    static final int METEOR_CYCLE = 30;
    /** Meteor tail length, in steps. */
    static final int METEOR_TAIL = 3;
    /** Rain falls from this height. */
    static final double RAIN_TOP = 4.0;
    /** Ghosts rise this far. */
    static final double GHOST_RISE = 2.5;
    /** Rain clouds sit this far above the hover point. */
    static final double CLOUD_HEIGHT = 2.6;
    /** Rain clouds release this many drops. */
    static final int CLOUD_DROPS = 3;
    /** Wing feather spacing (scaled with the radius). */
    static final double WING_STEP = 0.2;
    /** Distance of the wing roots from the spine. */
    static final double WING_SPINE = 0.15;
    /** Wings are lifted this far above the hover point. */
    static final double WING_TOP = 2.1;
    /** Distance of the wing plane behind the player. */
    static final double WING_BACK = 0.25;
    /**
     * Wing bitmap, 6 rows of 7 columns: 'o' trim, 'x' fill, '.' empty;
     * mirrored for the right and left wing.
     */
    static final List<String> WING = List.of(
            ".....oo",
            "...ooxo",
            ".ooxxxo",
            "oxxxxo.",
            "oxxo...",
            ".oo...."
    );
    /**
     * About 2.39996 radians, roughly 137.5 degrees. Stepping indices by it spreads them around the
     * circle without lining up into spokes, which burst and meteor rely on.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    /**
     * Plugin renderers keyed by normalized id. The map is concurrent, so registering, removing and
     * rendering can happen on different threads.
     */
    private final Map<String, CosmeticRenderer> registered = new ConcurrentHashMap<>();

    /** Registers a custom shape a cosmetic may name; removable. */
    public Subscription register(String id, CosmeticRenderer renderer) {
        // A null id is treated as empty. Like any other id, it is then trimmed and lower-cased
        // with the root locale, so " My-Shape " becomes "my-shape" whatever the default locale is.
        String key = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (!CosmeticParticles.KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("'" + id + "' is no shape name");
        }
        // Built-in ids are kept out of the map because render consults the map first and would
        // otherwise let a plugin override a built-in.
        if (BUILT_IN.contains(key)) {
            throw new IllegalArgumentException("the shape " + key + " is built in");
        }
        Objects.requireNonNull(renderer, "renderer");
        // putIfAbsent does the duplicate check and the insert as one atomic step, so two
        // concurrent registrations of the same id cannot both succeed.
        if (registered.putIfAbsent(key, renderer) != null) {
            throw new IllegalArgumentException("the shape " + key + " is already registered");
        }
        // The two-argument remove only deletes the entry while it still maps to this renderer. A
        // stale subscription therefore cannot unregister a later renderer that took the same id.
        return () -> registered.remove(key, renderer);
    }

    /** True when {@code shape} is built in or a registered plugin. */
    public boolean known(String shape) {
        // The id is matched exactly as given, without the trimming and lower-casing that register
        // applies, so callers must pass the normalized form.
        return BUILT_IN.contains(shape) || registered.containsKey(shape);
    }

    /** The plugin renderer for {@code shape}, built-ins having none. */
    public Optional<CosmeticRenderer> plugin(String shape) {
        // Built-ins are never in the map, so they always yield an empty Optional here.
        return Optional.ofNullable(registered.get(shape));
    }

    /**
     * Points for {@code frame} (registered renderers when they cover the look's shape).
     */
    public List<CosmeticPoint> render(CosmeticFrame frame) {
        String shape = frame.look().shape();
        // A registered renderer wins; register has already kept built-in ids out of the map.
        CosmeticRenderer renderer = registered.get(shape);
        if (renderer == null) {
            // An id that is neither registered nor built in, such as one whose renderer was
            // unregistered, falls back to POINT. builtIn draws POINT as the single default point.
            return builtIn(BUILT_IN.contains(shape) ? shape : POINT, frame);
        }
        List<CosmeticPoint> points = renderer.render(frame);
        // A renderer returning null or no points draws nothing instead of failing the frame.
        if (points == null || points.isEmpty()) {
            return List.of();
        }
        // Plugin output is capped at 200 points and returned as an unmodifiable list. A renderer
        // that returns 500 points has only its first 200 drawn.
        return points.size() <= 200
                ? List.copyOf(points)
                : List.copyOf(points.subList(0, 200));
    }

    /**
     * Static, so it can be called without a registry. Each case supplies its own default radius,
     * point count and spin rate. A positive radius, a positive point count or a non-zero spin on
     * the look overrides the matching default, and most heights are offset by the look's height.
     * Unknown ids, POINT among them, reach the default case.
     */
    public static List<CosmeticPoint> builtIn(String shape, CosmeticFrame frame) {
        CosmeticParticles look = frame.look();
        long tick = frame.tick();
        return switch (shape) {
            // With no spin set, RING at tick 40 has rotated by 40 × 0.05 = 2.0 radians.
            case RING -> ring(radius(look, 0.8), 0.1 + look.height(),
                    points(look, 20), phase(tick, look, 0.05), look);
            case HALO -> ring(radius(look, 0.35), 2.15 + look.height(),
                    points(look, 12), phase(tick, look, 0.08), look);
            case SPIRAL -> helix(radius(look, 0.6), 0.05 + look.height(),
                    2.0, 2.0, points(look, 16), phase(tick, look, 0.15), look);
            case PILLAR -> helix(radius(look, 0.3), look.height(),
                    2.6, 3.0, points(look, 20), phase(tick, look, 0.2), look);
            case ORBIT -> orbit(radius(look, 0.8), 1.0 + look.height(),
                    points(look, 3), phase(tick, look, 0.12), look);
            // The flap angle swings between 8 and 32 degrees (20 ± 12) at the spin rate. wings
            // also takes the frame's yaw so the wings stay behind the player.
            case WINGS -> wings(radius(look, 1.0), look.height(), frame.yaw(),
                    Math.toRadians(20.0 + 12.0 * Math.sin(phase(tick, look, 0.15))), look);
            // The fallback spin is zero, so a burst stands still unless the look sets a spin.
            case BURST -> burst(radius(look, 0.9), 1.0 + look.height(),
                    points(look, 30), phase(tick, look, 0.0), look);
            // heart gets the yaw instead of a phase, so it turns with the player rather than
            // spinning.
            case HEART -> heart(radius(look, 0.5), 1.3 + look.height(),
                    points(look, 24), frame.yaw(), look);
            case NONE -> List.of();
            // wave, meteor, ghost and cloud take the raw tick, so the look's spin does not change
            // their speed.
            case WAVE -> wave(radius(look, 1.6), 0.1 + look.height(),
                    points(look, 24), tick, look);
            case RINGS -> rings(radius(look, 0.9), look.height(),
                    points(look, 16), phase(tick, look, 0.04), look);
            // Five meteors, each with a head and three tail points, give 20 points by default.
            case METEOR -> meteor(radius(look, 3.0), look.height(),
                    points(look, 5), tick, look);
            case RAIN -> rain(radius(look, 2.5), look.height(),
                    points(look, 40), phase(tick, look, 0.15), look);
            case SWIRL -> swirl(radius(look, 2.2), 0.1 + look.height(),
                    points(look, 36), phase(tick, look, 0.12), look);
            // The ghost's point count is fixed; the look's points setting does not reach it.
            case GHOST -> ghost(radius(look, 0.3), look.height(), tick, frame.yaw(), look);
            case CROWN -> crown(radius(look, 0.32), 2.05 + look.height(),
                    points(look, 16), phase(tick, look, 0.05), look);
            case GYRO -> gyro(radius(look, 0.9), 1.0 + look.height(),
                    points(look, 12), phase(tick, look, 0.1), look);
            case CLOUD -> cloud(radius(look, 0.45), CLOUD_HEIGHT + look.height(),
                    points(look, 10), tick, look);
            // The color index advances every second tick; tick 7 uses color(3).
            default -> List.of(new CosmeticPoint(0.0, 0.1 + look.height(), 0.0,
                    look.color((int) (tick / 2))));
        };
    }

    /**
     * Places evenly spaced points on a horizontal circle, starting at the phase angle. With zero
     * points the loop never runs, so nothing is divided by zero and the list is empty. Twenty
     * points sit 18 degrees apart.
     */
    public static List<CosmeticPoint> ring(double radius, double height, int points,
                                           double phase, CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(points);
        for (int index = 0; index < points; index++) {
            double angle = phase + Math.PI * 2 * index / points;
            out.add(new CosmeticPoint(radius * Math.cos(angle), height,
                    radius * Math.sin(angle), look.color(index)));
        }
        return out;
    }

    /**
     * Places points on a vertical helix that climbs from base to base + height over the given
     * turns. share runs from 0 at the first point to 1 at the last, inclusive, so both ends are
     * drawn.
     */
    public static List<CosmeticPoint> helix(double radius, double base, double height,
                                            double turns, int points, double phase,
                                            CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(points);
        for (int index = 0; index < points; index++) {
            // A single point would otherwise divide by zero, so it is placed at the base.
            double share = points == 1 ? 0.0 : (double) index / (points - 1);
            // With SPIRAL's defaults (16 points, 2 turns, 2.0 high), each point sits 2/15 ≈ 0.13
            // higher and 48 degrees further round than the one before.
            double angle = phase + share * turns * Math.PI * 2;
            out.add(new CosmeticPoint(radius * Math.cos(angle), base + share * height,
                    radius * Math.sin(angle), look.color(index)));
        }
        return out;
    }

    /**
     * Works like ring, but each point bobs up to 0.25 above or below the height. The bob runs at
     * twice the phase rate and is offset by each point's angle, so neighbouring points move out of
     * step.
     */
    public static List<CosmeticPoint> orbit(double radius, double height, int points,
                                            double phase, CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(points);
        for (int index = 0; index < points; index++) {
            double angle = phase + Math.PI * 2 * index / points;
            out.add(new CosmeticPoint(radius * Math.cos(angle),
                    height + 0.25 * Math.sin(phase * 2 + angle),
                    radius * Math.sin(angle), look.color(index)));
        }
        return out;
    }

    /**
     * A feather-fan wing pair behind the player, drawn from the wing bitmap
     * and mirrored, 'o' trim and 'x' fill, flapping by {@code flap}.
     */
    public static List<CosmeticPoint> wings(double scale, double lift, double yaw,
                                            double flap, CosmeticParticles look) {
        // Converts yaw in degrees into a right axis and a back axis in the horizontal plane. At
        // yaw 0, right is (-1, 0) and back is (0, -1) in x and z.
        double radians = Math.toRadians(yaw);
        double rightX = -Math.cos(radians);
        double rightZ = -Math.sin(radians);
        double backX = Math.sin(radians);
        double backZ = -Math.cos(radians);
        int outline = look.color(0);
        // With one color, trim and fill share it; with two or more, the 'x' fill uses the second.
        int fill = look.colors().size() > 1 ? look.color(1) : outline;
        List<CosmeticPoint> out = new ArrayList<>();
        for (int row = 0; row < WING.size(); row++) {
            String line = WING.get(row);
            // Rows run downward from WING_TOP above the lift, WING_STEP × scale apart. At scale 1,
            // row 0 sits 2.1 up and row 5 sits 1.1 up.
            double y = WING_TOP + lift - row * WING_STEP * scale;
            for (int column = 0; column < line.length(); column++) {
                char mark = line.charAt(column);
                if (mark == '.') {
                    continue;
                }
                // Columns run outward from the spine. At scale 1, column 6 reaches 0.15 + 1.2 =
                // 1.35.
                double reach = (WING_SPINE + column * WING_STEP) * scale;
                // Flap swings each feather out of the side plane toward the back. At flap 0 the
                // wing lies flat, WING_BACK behind the player; as flap grows, outer feathers fold
                // back by reach × sin(flap).
                double side = reach * Math.cos(flap);
                double back = WING_BACK + reach * Math.sin(flap);
                int color = mark == 'o' ? outline : fill;
                // Each mark is drawn once per side, mirrored across the back axis, so the bitmap's
                // 24 marks give 48 points, the same count wingPoints returns.
                for (int sign : new int[]{1, -1}) {
                    out.add(new CosmeticPoint(rightX * side * sign + backX * back, y,
                            rightZ * side * sign + backZ * back, color));
                }
            }
        }
        return out;
    }

    /**
     * Spreads points evenly over a sphere of the given radius centred at height. y steps from near
     * the top to near the bottom in equal bands while the angle advances by GOLDEN_ANGLE each
     * step.
     */
    public static List<CosmeticPoint> burst(double radius, double height, int points,
                                            double phase, CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(points);
        for (int index = 0; index < points; index++) {
            // The half-step offsets keep points off the poles. With 30 points, y runs from 1 -
            // 1/30 ≈ 0.967 down to -0.967.
            double y = 1.0 - 2.0 * (index + 0.5) / points;
            // The max guards against a tiny negative value from rounding before the square root is
            // taken.
            double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = index * GOLDEN_ANGLE + phase;
            out.add(new CosmeticPoint(radius * ring * Math.cos(angle),
                    height + radius * y, radius * ring * Math.sin(angle), look.color(index)));
        }
        return out;
    }

    /**
     * Draws the parametric heart curve in the vertical plane along the player's right axis, so it
     * faces with the yaw. Before scaling by size / 16, x spans ±16, and y runs from 5 at the dip
     * between the lobes to -17 at the point.
     */
    public static List<CosmeticPoint> heart(double size, double height, int points,
                                            double yaw, CosmeticParticles look) {
        double radians = Math.toRadians(yaw);
        double rightX = -Math.cos(radians);
        double rightZ = -Math.sin(radians);
        // For example, size 0.5 gives a scale of 1/32, so the heart is 1 wide and reaches about
        // 0.16 above and 0.53 below height.
        double scale = size / 16.0;
        List<CosmeticPoint> out = new ArrayList<>(points);
        for (int index = 0; index < points; index++) {
            double t = Math.PI * 2 * index / points;
            double x = 16 * Math.pow(Math.sin(t), 3);
            double y = 13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t);
            out.add(new CosmeticPoint(rightX * x * scale, height + y * scale,
                    rightZ * x * scale, look.color(index)));
        }
        return out;
    }

    /** A wave of light expanding on the ground, repeating every {@link #WAVE_PERIOD} ticks. */
    public static List<CosmeticPoint> wave(double radius, double height, int points,
                                           long tick, CosmeticParticles look) {
        // floorMod keeps share in [0, 1) even for a negative tick; at tick 10, share is 0.5.
        double share = Math.floorMod(tick, WAVE_PERIOD) / (double) WAVE_PERIOD;
        // Each period, the radius grows from 20% of the given radius to just under all of it, and
        // the ring turns half a circle. At radius 1.6 that is 0.32 up to 1.536, with 0.96 at tick
        // 10.
        return ring(radius * (0.2 + 0.8 * share), height, points, share * Math.PI, look);
    }

    /** Rings climbing the body, each narrower toward the top. */
    public static List<CosmeticPoint> rings(double radius, double base, int perRing,
                                            double phase, CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(perRing * RINGS_COUNT);
        for (int ring = 0; ring < RINGS_COUNT; ring++) {
            // The rings are a third of a cycle apart, and fraction wraps each one back to the
            // bottom once it passes the top. At phase 0.5 they sit at shares 0.5, 0.833 and 0.167.
            double share = fraction(phase + ring / (double) RINGS_COUNT);
            double height = base + 0.1 + share * RINGS_HEIGHT;
            // A ring at the top of its climb has shrunk to 55% of the radius.
            double size = radius * (1.0 - 0.45 * share);
            for (int index = 0; index < perRing; index++) {
                // Adding the ring index, in radians, turns each ring's points slightly relative to
                // the other rings.
                double angle = Math.PI * 2 * index / perRing + ring;
                out.add(new CosmeticPoint(size * Math.cos(angle), height,
                        size * Math.sin(angle), look.color(ring)));
            }
        }
        return out;
    }

    /** Shooting stars falling around the hover point, each with a trail. */
    public static List<CosmeticPoint> meteor(double radius, double base, int meteors,
                                             long tick, CosmeticParticles look) {
        // Each meteor's direction comes from GOLDEN_ANGLE, and its reach and start offset come
        // from noise. A meteor therefore repeats the same path every METEOR_CYCLE ticks.
        List<CosmeticPoint> out = new ArrayList<>(meteors * (METEOR_TAIL + 1));
        for (int index = 0; index < meteors; index++) {
            double angle = index * GOLDEN_ANGLE;
            double reach = radius * (0.4 + 0.6 * noise(index, 1));
            // Reach is 40% to 100% of the radius. A meteor starts 2.5 beyond its reach and lands
            // at 35% of it, so it falls inward toward the player.
            double startX = Math.cos(angle) * (reach + 2.5);
            double startZ = Math.sin(angle) * (reach + 2.5);
            double endX = Math.cos(angle) * reach * 0.35;
            double endZ = Math.sin(angle) * reach * 0.35;
            // The noise offset staggers meteors by up to a whole cycle so they do not all fall
            // together.
            long offset = Math.round(noise(index, 2) * METEOR_CYCLE);
            double progress = Math.floorMod(tick + offset, METEOR_CYCLE)
                    / (double) METEOR_CYCLE;
            for (int tail = 0; tail <= METEOR_TAIL; tail++) {
                // Each tail point lags the head by 0.04 of the fall. The clamp at 0 piles lagging
                // points at the start just after a restart: at progress 0.05, tail points 2 and 3
                // both sit at the start.
                double at = Math.max(0.0, progress - tail * 0.04);
                out.add(new CosmeticPoint(
                        startX + (endX - startX) * at,
                        base + METEOR_TOP * (1.0 - at) + 0.1,
                        startZ + (endZ - startZ) * at,
                        look.color(tail == 0 ? 0 : 1)));
            }
        }
        return out;
    }

    /** Falling sparks over a wide area, loosely grouped like a shower. */
    public static List<CosmeticPoint> rain(double radius, double base, int drops,
                                           double phase, CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(drops);
        for (int index = 0; index < drops; index++) {
            double angle = Math.PI * 2 * noise(index, 3);
            // Taking the square root of the noise spreads drops evenly over the disc's area
            // instead of crowding them at the centre.
            double reach = radius * Math.sqrt(noise(index, 4));
            // Each drop's own noise start keeps the drops out of step. With the default spin of
            // 0.15, fall advances 0.0375 per tick, so a drop loops about every 27 ticks from 4.1
            // down to 0.1 above the base.
            double fall = fraction(noise(index, 5) + phase / 4.0);
            out.add(new CosmeticPoint(reach * Math.cos(angle),
                    base + 0.1 + RAIN_TOP * (1.0 - fall),
                    reach * Math.sin(angle), look.color(index)));
        }
        return out;
    }

    /** Arms of light spiralling out from the center. */
    public static List<CosmeticPoint> swirl(double radius, double height, int points,
                                            double phase, CosmeticParticles look) {
        int arms = 3;
        // Integer division drops the remainder, so 10 points give three arms of 3 points each.
        // Fewer than three points still give one point per arm.
        int perArm = Math.max(1, points / arms);
        List<CosmeticPoint> out = new ArrayList<>(perArm * arms);
        for (int arm = 0; arm < arms; arm++) {
            // Starting at 1 leaves the centre empty and puts each arm's last point at the full
            // radius, 270 degrees round from where the arm begins.
            for (int index = 1; index <= perArm; index++) {
                double share = (double) index / perArm;
                double angle = phase + arm * Math.PI * 2 / arms + share * Math.PI * 1.5;
                out.add(new CosmeticPoint(
                        radius * share * Math.cos(angle), height,
                        radius * share * Math.sin(angle), look.color(arm)));
            }
        }
        return out;
    }

    /**
     * A ghost rising over the player, facing its yaw: a round head, a body
     * widening toward a wavering hem, and two eyes.
     */
    public static List<CosmeticPoint> ghost(double size, double lift, long tick,
                                            double yaw, CosmeticParticles look) {
        // Every point lies in the vertical plane along the player's right axis; point places it
        // from a sideways offset and a height.
        double radians = Math.toRadians(yaw);
        double rightX = -Math.cos(radians);
        double rightZ = -Math.sin(radians);
        // The ghost climbs 0.06 per raw tick and stops at GHOST_RISE, which it reaches after about
        // 42 ticks.
        double rise = lift + Math.min(GHOST_RISE, tick * 0.06);
        int body = look.color(0);
        int eyes = look.colors().size() > 1 ? look.color(1) : body;
        // The head, body sides, hem and eyes always give 10 + 10 + 7 + 2 = 29 points.
        List<CosmeticPoint> out = new ArrayList<>();
        // Head: a ring of points at the top.
        for (int index = 0; index < 10; index++) {
            // The head circle is centred 1.45 above the rise with radius size, so its top is 1.45
            // + size above the rise.
            double angle = Math.PI * 2 * index / 10.0;
            out.add(point(rightX, rightZ, size * Math.cos(angle),
                    rise + 1.45 + size * Math.sin(angle), body));
        }
        // Body sides widen down to the hem.
        for (int step = 0; step <= 4; step++) {
            double share = step / 4.0;
            // The sides widen from 0.85 to 1.35 of size as they drop from 1.2 to 0.5 above the
            // rise, which lines up with the hem's ends.
            double width = size * (0.85 + 0.5 * share);
            double y = rise + 1.2 - share * 0.7;
            out.add(point(rightX, rightZ, width, y, body));
            out.add(point(rightX, rightZ, -width, y, body));
        }
        // Wavering hem.
        double hem = size * 1.35;
        for (int step = 0; step <= 6; step++) {
            double x = -hem + 2 * hem * step / 6.0;
            // Each hem point sways by up to 0.08, out of phase with its neighbours, which makes
            // the hem ripple.
            double y = rise + 0.5 + 0.08 * Math.sin(step * Math.PI / 1.5 + tick * 0.3);
            out.add(point(rightX, rightZ, x, y, body));
        }
        // The eyes sit slightly above the head circle's centre, at ±0.35 of size.
        out.add(point(rightX, rightZ, size * 0.35, rise + 1.5, eyes));
        out.add(point(rightX, rightZ, -size * 0.35, rise + 1.5, eyes));
        return out;
    }

    /** A spiked crown: tips in the first color, the second between, spinning. */
    public static List<CosmeticPoint> crown(double radius, double height, int points,
                                            double phase, CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(points);
        for (int index = 0; index < points; index++) {
            double angle = phase + Math.PI * 2 * index / points;
            // Even indices are spikes, lifted by 0.22 and given the first color. With an odd point
            // count, the last and first points are both spikes and sit side by side.
            boolean spike = index % 2 == 0;
            out.add(new CosmeticPoint(radius * Math.cos(angle),
                    height + (spike ? 0.22 : 0.0),
                    radius * Math.sin(angle), look.color(spike ? 0 : 1)));
        }
        return out;
    }

    /** Two counter-spinning tilted rings crossing each other. */
    public static List<CosmeticPoint> gyro(double radius, double height, int perRing,
                                           double phase, CosmeticParticles look) {
        List<CosmeticPoint> out = new ArrayList<>(perRing * 2);
        // Each ring is a circle tilted 60 degrees out of the horizontal. The second ring tilts the
        // other way and starts a quarter turn ahead, and the two spin in opposite directions, so
        // they keep crossing.
        double tilt = Math.toRadians(60.0);
        for (int ring = 0; ring < 2; ring++) {
            double turn = ring == 0 ? phase : -phase + Math.PI / 2;
            double lean = ring == 0 ? tilt : -tilt;
            for (int index = 0; index < perRing; index++) {
                double angle = Math.PI * 2 * index / perRing;
                double x = radius * Math.cos(angle);
                double flat = radius * Math.sin(angle);
                // Tilt the ring around the horizontal axis, then spin it.
                double y = flat * Math.sin(lean);
                double z = flat * Math.cos(lean);
                out.add(new CosmeticPoint(
                        x * Math.cos(turn) - z * Math.sin(turn),
                        height + y,
                        x * Math.sin(turn) + z * Math.cos(turn),
                        look.color(ring)));
            }
        }
        return out;
    }

    /** A small cloud over the hover point that drops rain. */
    public static List<CosmeticPoint> cloud(double radius, double height, int puffs,
                                            long tick, CosmeticParticles look) {
        // Puffs and drops take their scatter from separate noise salts. The puff layout is the
        // same every frame; only the drops move.
        List<CosmeticPoint> out = new ArrayList<>(puffs + CLOUD_DROPS);
        for (int index = 0; index < puffs; index++) {
            double angle = Math.PI * 2 * noise(index, 6);
            double reach = radius * Math.sqrt(noise(index, 7));
            // Puffs scatter over an ellipse squashed to 70% in z, each raised or lowered by up to
            // 0.06.
            out.add(new CosmeticPoint(reach * Math.cos(angle),
                    height + 0.12 * (noise(index, 8) - 0.5),
                    reach * 0.7 * Math.sin(angle), look.color(0)));
        }
        int drop = look.colors().size() > 1 ? look.color(1) : look.color(0);
        for (int index = 0; index < CLOUD_DROPS; index++) {
            double angle = Math.PI * 2 * noise(index, 9);
            double reach = radius * 0.8 * noise(index, 10);
            // Each drop loops every 12.5 ticks (1 / 0.08), offset by its own noise value.
            double fall = fraction(noise(index, 11) + tick * 0.08);
            out.add(new CosmeticPoint(reach * Math.cos(angle),
                    height - 0.2 - fall * (height - 0.4),
                    reach * 0.7 * Math.sin(angle), drop));
        }
        return out;
    }

    /** Stable noise in [0, 1) from an index and a salt, seed-free. */
    static double noise(int index, int salt) {
        // Mixes index and salt through multiplications and xor-shifts. Multiplication binds
        // tighter than ^, so the two products are combined by xor. The same pair always gives the
        // same value, which keeps scattered points in place from frame to frame.
        long mixed = (index + 1L) * 0x9E3779B97F4A7C15L ^ (salt + 1L) * 0xC2B2AE3D27D4EB4FL;
        mixed ^= mixed >>> 31;
        mixed *= 0xBF58476D1CE4E5B9L;
        mixed ^= mixed >>> 29;
        // The top 53 bits, scaled by 2^-53, land in [0, 1) and never reach 1.
        return (mixed >>> 11) * 0x1.0p-53;
    }

    /**
     * Wraps any value into [0, 1), including negatives; -0.25 becomes 0.75.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * Places a point side units along the right axis in x and z, at height y.
     */
    private static CosmeticPoint point(double rightX, double rightZ, double side,
                                       double y, int color) {
        return new CosmeticPoint(rightX * side, y, rightZ * side, color);
    }

    /** Point count of both wings. */
    static int wingPoints() {
        // Counts every mark that is not '.', then doubles the count because wings draws each mark
        // once per side.
        int marks = 0;
        for (String line : WING) {
            for (char mark : line.toCharArray()) {
                if (mark != '.') {
                    marks++;
                }
            }
        }
        return marks * 2;
    }

    private static double radius(CosmeticParticles look, double fallback) {
        // Only a positive radius overrides the default; zero or a negative value counts as unset.
        return look.radius() > 0 ? look.radius() : fallback;
    }

    private static int points(CosmeticParticles look, int fallback) {
        // Only a positive count overrides the default; zero or a negative value counts as unset.
        return look.points() > 0 ? look.points() : fallback;
    }

    private static double phase(long tick, CosmeticParticles look, double fallback) {
        // Any non-zero spin overrides the default, and a negative spin turns the shape the other
        // way.
        return tick * (look.spin() != 0 ? look.spin() : fallback);
    }
}
