/*
 * Reports a granted cosmetic together with its recipient and source.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player gained ownership of a cosmetic.
 *
 * @param player   the player the cosmetic was granted to
 * @param cosmetic the granted cosmetic
 * @param source   where the ownership came from
 */
public record CosmeticUnlockedEvent(UUID player, Cosmetic cosmetic, CosmeticSource source)
    implements TorvarenEvent {

  /**
   * Each component must be non-null; a missing one throws NullPointerException with its name.
   */
  public CosmeticUnlockedEvent {
    Objects.requireNonNull(player, "player");
    Objects.requireNonNull(cosmetic, "cosmetic");
    Objects.requireNonNull(source, "source");
  }
}
