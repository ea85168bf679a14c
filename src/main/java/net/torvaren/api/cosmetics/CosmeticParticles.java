/*
 * Describes a particle effect's style as an immutable record whose compact constructor clamps
 * every number into range and normalizes every key. A bad shape, particle, kind or variant name
 * throws; an out-of-range number is pulled into range instead. Colors are filtered, masked to RGB
 * and copied into an immutable list. color cycles through that list by index, and each with method
 * rebuilds through the constructor, so copies are clamped the same way.
 */
package net.torvaren.api.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Visual effect of a cosmetic: which shape it draws, with which particle, how big and tight.
 *
 * @param shape shape name
 * @param particle particle name
 * @param colors tint cycle, RGB
 * @param size particle scale, at most 4
 * @param count particles per spawn, 1 to {@link #MAX_COUNT}
 * @param spread random offset around every point, 0 to 4
 * @param speed particle speed, 0 to 4
 * @param radius shape size in blocks, 0 to 6
 * @param height height offset, -3 to 5
 * @param points shape resolution, 0 to {@link #MAX_POINTS}
 * @param spin spin, -2 to 2
 * @param sound sound name, or {@code ""}
 * @param kind effect kind, {@link #PARTICLES} when none is given
 * @param duration effect length, 0 to {@link #MAX_DURATION}
 * @param variant kind variant, or {@code ""}
 */
public record CosmeticParticles(String shape, String particle, List<Integer> colors, float size,
                                int count, double spread, double speed, double radius,
                                double height, int points, double spin, String sound, String kind,
                                int duration, String variant) implements CosmeticLook {

    /**
     * Keys are 1 to 64 characters of lower-case letters, digits, '_', '.' and '-'; a "minecraft:"
     * prefix is removed before matching.
     */
    public static final Pattern KEY = Pattern.compile("[a-z0-9_.-]{1,64}");

    /** The kind when none is named. */
    public static final String PARTICLES = "particles";

    /** The value {@link #color(int)} returns when there are no colors. */
    public static final int NO_COLOR = -1;

    /** Upper bound for {@link #count}. */
    public static final int MAX_COUNT = 50;

    /** Upper bound for {@link #points}. */
    public static final int MAX_POINTS = 200;

    /** Upper bound for {@link #duration}. */
    public static final int MAX_DURATION = 200;

    /** Particles of the default kind, without duration or variant. */
    public CosmeticParticles(String shape, String particle, List<Integer> colors, float size, int count,
                             double spread, double speed, double radius, double height, int points,
                             double spin, String sound) {
        // Delegates with the default kind, no duration and no variant, so runs() is false for
        // these looks.
        this(shape, particle, colors, size, count, spread, speed, radius, height, points, spin, sound, PARTICLES, 0, "");
    }

    public CosmeticParticles {
        shape = key(shape, "shape");
        particle = key(particle, "particle");
        // Null entries are skipped and bits above the low 24 are dropped, so 0xFF123456 is kept as
        // 0x123456.
        List<Integer> palette = new ArrayList<>();
        if (colors != null) {
            for (Integer color : colors) {
                if (color != null) {
                    palette.add(color & 0xFFFFFF);
                }
            }
        }
        // The copy makes colors immutable and independent of the caller's list.
        colors = List.copyOf(palette);
        // Zero, negative and NaN sizes become 1, and anything larger than 4, including positive
        // infinity, becomes 4.
        size = size <= 0 || Float.isNaN(size) ? 1f : Math.min(size, 4f);
        // Integer fields use Math.clamp directly, so a count of 0 becomes 1 and a count of 80
        // becomes 50.
        count = Math.clamp(count, 1, MAX_COUNT);
        spread = clamp(spread, 0, 4);
        speed = clamp(speed, 0, 4);
        radius = clamp(radius, 0, 6);
        // Through clamp below, a NaN height becomes -3, the minimum, not 0.
        height = clamp(height, -3, 5);
        points = Math.clamp(points, 0, MAX_POINTS);
        spin = clamp(spin, -2, 2);
        sound = sound == null ? "" : sound.strip().toLowerCase(Locale.ROOT);
        // A blank kind becomes "particles"; any other value must pass the key pattern or the
        // constructor throws.
        kind = kind == null || kind.isBlank() ? PARTICLES : key(kind, "effect kind");
        // A negative duration becomes 0, which makes runs() false.
        duration = Math.clamp(duration, 0, MAX_DURATION);
        // A blank variant is stored as "" and is not checked against the key pattern.
        variant = variant == null || variant.isBlank() ? "" : key(variant, "variant");
    }

    /** A plain particle look: no colors, no sound, no duration. */
    public static CosmeticParticles of(String shape, String particle) {
        // Takes size 1 and count 1, and zero for the other numbers, which the constructor leaves
        // as they are since zero is within every range.
        return new CosmeticParticles(shape, particle, List.of(), 1f, 1,
                0, 0, 0, 0, 0, 0, "");
    }

    /** Whether the effect has a duration. */
    public boolean runs() {
        return duration > 0;
    }

    /** A tint by cycle index, {@link #NO_COLOR} when there are no colors. */
    public int color(int index) {
        // floorMod wraps in both directions: with three colors, index 4 gives the second color and
        // index -1 gives the third.
        return colors.isEmpty() ? NO_COLOR : colors.get(Math.floorMod(index, colors.size()));
    }

    public CosmeticParticles withShape(String value) {
        return new CosmeticParticles(value, particle, colors, size, count, spread, speed, radius, height, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withColors(Integer... values) {
        // List.of rejects null elements, so a null value throws here even though the constructor
        // would drop it.
        return new CosmeticParticles(shape, particle, List.of(values), size, count, spread, speed, radius, height, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withSize(float value) {
        return new CosmeticParticles(shape, particle, colors, value, count, spread, speed, radius, height, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withCount(int value) {
        return new CosmeticParticles(shape, particle, colors, size, value, spread, speed, radius, height, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withSpread(double value) {
        return new CosmeticParticles(shape, particle, colors, size, count, value, speed, radius, height, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withSpeed(double value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, value, radius, height, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withRadius(double value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, value, height, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withHeight(double value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, radius, value, points, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withPoints(int value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, radius, height, value, spin, sound, kind, duration, variant);
    }

    public CosmeticParticles withSpin(double value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, radius, height, points, value, sound, kind, duration, variant);
    }

    public CosmeticParticles withSound(String value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, radius, height, points, spin, value, kind, duration, variant);
    }

    public CosmeticParticles withKind(String value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, radius, height, points, spin, sound, value, duration, variant);
    }

    public CosmeticParticles withDuration(int value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, radius, height, points, spin, sound, kind, value, variant);
    }

    public CosmeticParticles withVariant(String value) {
        return new CosmeticParticles(shape, particle, colors, size, count, spread, speed, radius, height, points, spin, sound, kind, duration, value);
    }

    /**
     * Shared by shape, particle, kind and variant; null becomes "", which fails the pattern, and
     * the message quotes the raw input.
     */
    private static String key(String value, String what) {
        String key = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("'" + value + "' is no " + what + " name");
        }
        return key;
    }

    /**
     * Math.clamp returns NaN for a NaN value, so NaN is mapped to min here to keep every double
     * field finite and in range.
     */
    private static double clamp(double value, double min, double max) {
        return Double.isNaN(value) ? min : Math.clamp(value, min, max);
    }
}
