/*
 * Snapshots one player's ownership and equipment as an immutable value, copying the maps it
 * receives and answering lookups against those copies.
 */
package net.torvaren.api.cosmetics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * One player's cosmetic profile. {@code owned} holds the owned cosmetics, {@code equipped} maps
 * each slot to its cosmetic. Both maps are unmodifiable copies.
 *
 * @param player      the player
 * @param owned       owned items by cosmetic id
 * @param equipped    equipped cosmetic id, keyed by slot
 * @param hidesOthers whether this player hides the cosmetics of other players
 */
public record PlayerCosmetics(
    UUID player,
    Map<String, OwnedCosmetic> owned,
    Map<CosmeticSlot, String> equipped,
    boolean hidesOthers) {

  public PlayerCosmetics {
    Objects.requireNonNull(player, "player");
    // Null or empty input becomes Map.of(). Anything else is copied into a LinkedHashMap before
    // wrapping, which keeps the caller's iteration order and cuts the link to the caller's map, so
    // later changes there do not show here.
    owned = owned == null || owned.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(owned));
    equipped =
        equipped == null || equipped.isEmpty()
            ? Map.of()
            : Collections.unmodifiableMap(new LinkedHashMap<>(equipped));
  }

  /** A profile that owns and wears nothing. */
  public static PlayerCosmetics none(UUID player) {
    // Amounts to constructing with null maps, since both normalize to Map.of().
    return new PlayerCosmetics(player, Map.of(), Map.of(), false);
  }

  /** Whether the cosmetic is owned. */
  public boolean owns(String cosmeticId) {
    // The null check is needed because Map.of(), used for an empty profile, throws on
    // containsKey(null).
    return cosmeticId != null && owned.containsKey(cosmeticId);
  }

  /** The id of the cosmetic currently worn in the slot. */
  public Optional<String> equipped(CosmeticSlot slot) {
    // A slot with nothing worn answers empty.
    return Optional.ofNullable(equipped.get(slot));
  }

  /** Whether the cosmetic is worn in any slot. */
  public boolean wears(String cosmeticId) {
    // Guarded like owns, because Map.of() throws on containsValue(null); the scan covers every
    // slot's value.
    return cosmeticId != null && equipped.containsValue(cosmeticId);
  }
}
