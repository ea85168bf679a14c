package net.torvaren.api.cosmetics;

/**
 * Draws a cosmetic effect, one kind per effect name.
 */
@FunctionalInterface
public interface CosmeticEffectKind {

    /** Renders one tick. */
    void frame(CosmeticEffectFrame frame);

    /** Called when the effect ends; does nothing by default. */
    default void end(CosmeticEffectFrame frame) {
    }
}
