/*
 * Holds two fixed 8x8 faces as tables of 24-bit colours and wraps each into a ChatFace once, while
 * the class initialises. Callers pick one either from an owner UUID, through slim, or from an
 * explicit model flag. Both paths return the same two shared instances, so no face is built per
 * call.
 */
package net.torvaren.shared.skin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.torvaren.api.skin.ChatFace;

/**
 * The two stock chat faces.
 *
 * <p>The pixels are written out as 24-bit colours, eight rows of eight.</p>
 */
public final class DefaultFaces {

    /**
     * Passed as the source of STEVE_FACE, where a face loaded by SkinFaceService carries a skin
     * hash instead; ALEX plays the same part for ALEX_FACE.
     */
    public static final String STEVE = "steve";
    public static final String ALEX = "alex";

    /**
     * Sixty-four entries in row-major order: pixel (x, y) of the face sits at index y * 8 + x,
     * which is the same layout FacePixels.extract produces.
     */
    private static final int[] STEVE_PIXELS = {
        2497034, 3088143, 3088143, 4139541, 3088143, 3088143, 3088143, 2497034,
        3088143, 3088143, 4139541, 3088143, 3088143, 3088143, 4139541, 3088143,
        3088143, 12028530, 12028530, 12028530, 12028530, 12028530, 12028530, 3088143,
        12028530, 13014656, 12028530, 12028530, 12028530, 12028530, 13014656, 12028530,
        12028530, 16777215, 5389705, 12028530, 12028530, 5389705, 16777215, 12028530,
        11173222, 12028530, 12028530, 8869438, 8869438, 12028530, 12028530, 11173222,
        11173222, 12028530, 6962991, 6962991, 6962991, 6962991, 12028530, 11173222,
        10252892, 11173222, 6962991, 11173222, 11173222, 6962991, 11173222, 10252892
    };

    private static final int[] ALEX_PIXELS = {
        14913082, 15771990, 14913082, 14913082, 14913082, 14913082, 15771990, 14913082,
        14913082, 14913082, 15771990, 14913082, 14913082, 14913082, 14913082, 12086054,
        14913082, 15977645, 15977645, 15977645, 15977645, 15977645, 14913082, 12086054,
        15977645, 15977645, 15977645, 15977645, 15977645, 15977645, 15977645, 14913082,
        15977645, 16777215, 3111483, 15977645, 15977645, 3111483, 16777215, 15977645,
        15251349, 15977645, 15977645, 15977645, 15977645, 15977645, 15977645, 15251349,
        15977645, 15977645, 15977645, 14257274, 14257274, 15977645, 15977645, 15977645,
        15251349, 15977645, 15977645, 15977645, 15977645, 15977645, 15977645, 15251349
    };

    /**
     * These fields must stay below the pixel tables. Static fields initialise in text order, so
     * placed above them, face would read a null array and class initialisation would fail.
     */
    public static final ChatFace STEVE_FACE = face(STEVE_PIXELS, STEVE);
    public static final ChatFace ALEX_FACE = face(ALEX_PIXELS, ALEX);

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private DefaultFaces() {
        throw new AssertionError();
    }

    /**
     * Whether the default face for {@code owner} is the slim one.
     *
     * <p>It is decided by the lowest bit of the UUID's hash code; a
     * {@code null} owner is never slim.</p>
     */
    public static boolean slim(UUID owner) {
        // Example: a UUID whose hashCode is 7 gives 7 & 1 = 1, so it is slim and forOwner returns
        // ALEX_FACE; hashCode 6 gives 0 and STEVE_FACE. The result depends only on the UUID, so
        // one player always gets the same default.
        return owner != null && (owner.hashCode() & 0b1) == 1;
    }

    /**
     * The default face for the player behind {@code owner}.
     */
    public static ChatFace forOwner(UUID owner) {
        return slim(owner) ? ALEX_FACE : STEVE_FACE;
    }

    /**
     * The default face for a {@code slim} or a normal model.
     */
    public static ChatFace forModel(boolean slim) {
        return slim ? ALEX_FACE : STEVE_FACE;
    }

    /**
     * Boxes the int table into a list for the ChatFace constructor and passes true as the last
     * argument, where the faces SkinFaceService builds pass false.
     */
    private static ChatFace face(int[] rgb, String source) {
        var pixels = new ArrayList<Integer>(rgb.length);
        for (var colour : rgb) {
            pixels.add(colour);
        }
        return new ChatFace(pixels, source, true);
    }
}
