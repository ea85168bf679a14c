package net.torvaren.api.cosmetics;

import java.util.List;

/**
 * Turns a {@link CosmeticFrame} into the points to draw.
 */
@FunctionalInterface
public interface CosmeticRenderer {

    /** The frame's point positions. */
    List<CosmeticPoint> render(CosmeticFrame frame);
}
