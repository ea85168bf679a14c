/*
 * Describes one point a renderer emits, an offset plus an optional RGB tint. The constructor turns
 * any negative color into NO_COLOR and masks the rest to 24 bits.
 */
package net.torvaren.api.cosmetics;

/**
 * One particle position a renderer hands out.
 *
 * @param x x offset
 * @param y y offset
 * @param z z offset
 * @param color tint for this point, {@link CosmeticParticles#NO_COLOR} for none
 */
public record CosmeticPoint(double x, double y, double z, int color) {

    public CosmeticPoint {
        // Any int with the top bit set is negative, so 0xFF000000 becomes NO_COLOR, while
        // 0x1123456 is masked to 0x123456.
        color = color < 0 ? CosmeticParticles.NO_COLOR : color & 0xFFFFFF;
    }

    /** A point without its own tint. */
    public static CosmeticPoint of(double x, double y, double z) {
        return new CosmeticPoint(x, y, z, CosmeticParticles.NO_COLOR);
    }

    /** A copy with the given tint. */
    public CosmeticPoint withColor(int value) {
        return new CosmeticPoint(x, y, z, value);
    }
}
