/*
 * Decodes a skin PNG and samples its 8x8 face region, with the hat layer blended over it, into 64
 * row-major 24-bit colours. read decodes the bytes with ImageIO and hands the image to extract.
 * extract checks the dimensions, works out the scale of a high-resolution skin, decides whether
 * the hat is used and calls blend once per pixel. blend and opaqueHat both read the alpha byte
 * that BufferedImage.getRGB returns in the top eight bits.
 */
package net.torvaren.shared.skin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Turning a downloaded skin into the eight rows it is shown with.
 *
 * <p>Only the pixels that carry the face are read: the front of the head
 * {@code (8,8)-(15,15)}, and the hat drawn over it {@code (40,8)-(47,15)}.</p>
 */
public final class FacePixels {

    /**
     * The smallest skin width we accept.
     */
    private static final int SKIN_WIDTH = 64;

    /**
     * Top-left corners on the 64-wide grid. extract multiplies them by the scale, so on a 128-wide
     * skin the face starts at (16,16) and the hat at (80,16).
     */
    public static final int FACE_X = 8;
    public static final int FACE_Y = 8;
    public static final int HAT_X = 40;
    public static final int HAT_Y = 8;

    private FacePixels() {
        throw new AssertionError();
    }

    /**
     * Decode a skin and read its face.
     *
     * <p>The hat is blended over the face. For a legacy 64x32 skin the hat
     * is skipped when it is opaque over every face pixel.</p>
     *
     * @param png the raw skin, expected 64 pixels wide or more
     * @return eight rows of eight pixels each, one 24-bit colour per pixel
     * @throws IllegalArgumentException when the data is no skin we can read
     */
    public static List<Integer> read(byte[] png) {
        try {
            var image = ImageIO.read(new ByteArrayInputStream(png));
            // ImageIO returns null rather than throwing when no installed reader recognises the
            // bytes.
            if (image == null) {
                throw new IllegalArgumentException("the skin is no image");
            }
            return extract(image);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * The face rows out of an already decoded skin.
     */
    public static List<Integer> extract(BufferedImage skin) {
        var width = skin.getWidth();
        var height = skin.getHeight();
        // Accepts 64x64, 64x32 and their whole multiples such as 128x128 or 128x64. A 96x96 image
        // fails because 96 % 64 is 32, and a 64x48 image fails the height test.
        if (width < SKIN_WIDTH || width % SKIN_WIDTH != 0 || (height != width && height != width / 2)) {
            throw new IllegalArgumentException(
                "a skin is " + SKIN_WIDTH + "x" + SKIN_WIDTH + " or " + SKIN_WIDTH + "x" + (SKIN_WIDTH / 2)
                + " (or a multiple), got " + width + "x" + height);
        }
        // A high-resolution skin is the same picture drawn on a finer grid.
        // One pixel is read per scaled block, so a face comes out in the
        // same 8x8 layout whatever the resolution.
        var scale = width / SKIN_WIDTH;
        var legacy = height == width / 2;
        // A 64x32 skin whose hat area is opaque everywhere gets hat = false. Every overlay below
        // is then 0, and its alpha of 0 makes blend keep the face pixel. A 64x64 skin always uses
        // its hat.
        var hat = !legacy || !opaqueHat(skin, scale);

        var rows = new ArrayList<Integer>(64);
        for (var y = 0; y < 8; y++) {
            for (var x = 0; x < 8; x++) {
                // Only the top-left pixel of each scale-by-scale block is sampled; on a 128-wide
                // skin, face pixel (3,2) is read at (22,20).
                var face = skin.getRGB((FACE_X + x) * scale, (FACE_Y + y) * scale);
                var overlay = hat ? skin.getRGB((HAT_X + x) * scale, (HAT_Y + y) * scale) : 0;
                rows.add(blend(face, overlay));
            }
        }
        // Index y * 8 + x, 64 entries in all; the copy is unmodifiable.
        return List.copyOf(rows);
    }

    /**
     * {@code overlay} over {@code base}, both packed as argb.
     *
     * <p>A transparent overlay pixel leaves the base, an opaque one replaces
     * it, and a translucent one is mixed in by its alpha. The result is a
     * 24-bit colour.</p>
     */
    public static int blend(int base, int overlay) {
        // The unsigned shift makes an opaque pixel give 255 rather than -1.
        var alpha = overlay >>> 24;
        if (alpha == 0) {
            return base & 0xffffff;
        }
        if (alpha == 255) {
            return overlay & 0xffffff;
        }
        // Example: alpha 128 gives a weight of about 0.502. A base red of 200 under an overlay red
        // of 100 mixes to 100 * 0.502 + 200 * 0.498 = 149.8, which rounds to 150.
        var weight = alpha / 255.0;
        var r = mix(base >> 16 & 0xff, overlay >> 16 & 0xff, weight);
        var g = mix(base >> 8 & 0xff, overlay >> 8 & 0xff, weight);
        var b = mix(base & 0xff, overlay & 0xff, weight);
        return r << 16 | g << 8 | b;
    }

    private static int mix(int bottom, int top, double weight) {
        return (int) Math.round(top * weight + bottom * (1.0 - weight));
    }

    /**
     * True only when all 64 sampled hat pixels have alpha 0xff; the first pixel that is not fully
     * opaque ends the scan.
     */
    private static boolean opaqueHat(BufferedImage skin, int scale) {
        for (var y = 0; y < 8; y++) {
            for (var x = 0; x < 8; x++) {
                if (skin.getRGB((HAT_X + x) * scale, (HAT_Y + y) * scale) >>> 24 != 0xff) {
                    return false;
                }
            }
        }
        return true;
    }
}
