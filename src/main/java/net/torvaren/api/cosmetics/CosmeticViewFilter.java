package net.torvaren.api.cosmetics;

import java.util.UUID;

/**
 * Decides whether a wearer's cosmetic reaches a specific viewer, registered through
 * {@link CosmeticService#addViewFilter(CosmeticViewFilter)}.
 */
@FunctionalInterface
public interface CosmeticViewFilter {

  /**
   * Whether the cosmetic may reach {@code viewer}.
   *
   * @param viewer the player the cosmetics are sent to
   * @param target the player wearing the cosmetics
   * @param slot   the slot of the cosmetic in question
   * @return false to drop the cosmetic for this viewer
   */
  boolean shows(UUID viewer, UUID target, CosmeticSlot slot);
}
