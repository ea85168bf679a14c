/*
 * Holds a validated location for effects, rejecting non-finite coordinates while quietly repairing
 * a non-finite yaw.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;

/**
 * A point in space a cosmetic effect fires at, handed to
 * {@link CosmeticService#playEffect(java.util.UUID, CosmeticSlot, CosmeticSpot)}: the world name,
 * the coordinates and a yaw. Coordinates must be finite; a non-finite yaw becomes 0.
 */
public record CosmeticSpot(String world, double x, double y, double z, double yaw) {

  public CosmeticSpot {
    Objects.requireNonNull(world, "world");
    // NaN or either infinity in any coordinate throws IllegalArgumentException.
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
      throw new IllegalArgumentException("a spot needs finite coordinates");
    // Only the yaw is forgiving: NaN or an infinite yaw becomes 0.
    yaw = Double.isFinite(yaw) ? yaw : 0d;
  }

  /** A spot without a turn. */
  public static CosmeticSpot of(String world, double x, double y, double z) {
    // Yaw is fixed at 0.
    return new CosmeticSpot(world, x, y, z, 0d);
  }

  /** A spot with a yaw. */
  public static CosmeticSpot of(String world, double x, double y, double z, double yaw) {
    return new CosmeticSpot(world, x, y, z, yaw);
  }
}
