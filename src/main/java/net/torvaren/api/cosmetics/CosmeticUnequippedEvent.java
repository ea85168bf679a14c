/*
 * Carries the player, the cosmetic id, the slot and a reason whenever worn content stops, telling
 * explicit unequips, replacements and revocations apart.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A cosmetic left its slot.
 *
 * @param player   the player
 * @param cosmetic the cosmetic id left
 * @param slot     the slot the cosmetic was worn in
 * @param reason   why it stopped
 */
public record CosmeticUnequippedEvent(
    UUID player, String cosmetic, CosmeticSlot slot, Reason reason)
    implements TorvarenEvent {

  /** Why worn content stopped. */
  public enum Reason {
    /** An explicit unequip. */
    UNEQUIPPED,
    /** Swapped for another cosmetic of the same slot. */
    REPLACED,
    /** Revoked. */
    REVOKED
  }

  /**
   * All four components are required; a null one throws NullPointerException naming the component
   * at construction, so listeners never see a null field.
   */
  public CosmeticUnequippedEvent {
    Objects.requireNonNull(player, "player");
    Objects.requireNonNull(cosmetic, "cosmetic");
    Objects.requireNonNull(slot, "slot");
    Objects.requireNonNull(reason, "reason");
  }
}
