/*
 * Gives a CosmeticEffectKind the state of one effect tick (wearer, cosmetic, style, spot, tick
 * count and viewers) plus the drawing, sound and entity calls it can make during that tick. first
 * and last are derived only from tick and duration.
 */
package net.torvaren.api.cosmetics;

import java.util.List;
import java.util.UUID;

/**
 * One tick of a cosmetic effect, handed to a {@link CosmeticEffectKind}.
 */
public interface CosmeticEffectFrame {

    /** The wearer. */
    UUID player();

    /** The cosmetic driving the effect. */
    Cosmetic cosmetic();

    /** The effect's style. */
    CosmeticParticles look();

    /** Where the effect is. */
    CosmeticSpot spot();

    /** The current tick, from zero. */
    int tick();

    /** For how many ticks the effect runs. */
    int duration();

    /** True while a preview runs. */
    boolean preview();

    /** Who sees the effect right now. */
    List<UUID> viewers();

    /** Draws the effect's shape at the spot. */
    boolean drawShape();

    /** Draws the given points in the effect's style. */
    boolean draw(List<CosmeticPoint> points);

    /** Draws the given points in the given style. */
    boolean draw(CosmeticParticles look, List<CosmeticPoint> points);

    /** Plays a sound at the spot. */
    void sound(String sound, float volume, float pitch);

    /** Ties an entity to the effect. */
    boolean adopt(UUID entity);

    /** True on the first tick. */
    default boolean first() {
        // With tick starting at zero, only the opening call reports true.
        return tick() == 0;
    }

    /** True once the tick reaches the duration. */
    default boolean last() {
        // Uses >=, so with duration 0 the first tick is also the last, and any tick past the
        // duration still counts as last.
        return tick() >= duration();
    }
}
