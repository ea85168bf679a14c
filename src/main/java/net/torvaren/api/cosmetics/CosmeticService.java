/*
 * Defines the contract plugins use to reach the cosmetic store, with catalog reads that answer at
 * once and player mutations that answer later through futures of CosmeticResult. A player's
 * profile is fetched with load and may afterwards be read through cached, while owns and equipped
 * answer synchronously. Registrations of cosmetics, shapes, view filters and effect kinds each
 * hand back a Subscription. Slot switches (enable, disable, reset and their automatic
 * counterparts) hold runtime state per slot. playEffect, trail and effectEntity report with a
 * boolean whether something fired.
 */
package net.torvaren.api.cosmetics;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.event.Subscription;

/**
 * The cosmetic store: the catalog of cosmetics, slots and rarities, player ownership and equipment,
 * registration of plugin content and the playing of cosmetic effects. Mutations are asynchronous
 * and answer with a {@link CosmeticResult}.
 */
public interface CosmeticService {

  /** The permission that grants every cosmetic. */
  String PERMISSION_ALL = "torvaren.cosmetics.all";

  /** Every cosmetic in the catalog. */
  List<Cosmetic> cosmetics();

  /** The cosmetic behind an id. */
  Optional<Cosmetic> cosmetic(String id);

  /** The cosmetics worn in one slot. */
  default List<Cosmetic> cosmetics(CosmeticSlot slot) {
    // Scans the whole catalog on every call and keeps cosmetics whose slot equals the given one by
    // record equality, so a custom slot matches on its normalized id: a cosmetic in
    // CosmeticSlot.of("Glow") is found by CosmeticSlot.of("glow"). A null slot matches nothing.
    // The result is an unmodifiable list in catalog order.
    return cosmetics().stream().filter(cosmetic -> cosmetic.slot().equals(slot)).toList();
  }

  /** All slots a cosmetic can be worn in. */
  List<CosmeticSlot> slots();

  /** Every known rarity. */
  List<CosmeticRarity> rarities();

  /** The rarity behind an id. */
  Optional<CosmeticRarity> rarity(String id);

  /** Loads a player's profile (ownership and equipment). */
  CompletableFuture<PlayerCosmetics> load(UUID player);

  /** The cached profile of a player, if any. */
  Optional<PlayerCosmetics> cached(UUID player);

  /** Whether the player owns the cosmetic. */
  boolean owns(UUID player, String cosmeticId);

  /** The cosmetic the player currently wears in the slot, if any. */
  Optional<Cosmetic> equipped(UUID player, CosmeticSlot slot);

  /** Buys a cosmetic from the catalog. */
  CompletableFuture<CosmeticResult> purchase(UUID player, String cosmeticId);

  /** Grants ownership of a cosmetic from the given source. */
  CompletableFuture<CosmeticResult> unlock(UUID player, String cosmeticId, CosmeticSource source);

  /** {@link #unlock(UUID, String, CosmeticSource)}, filed as a plain plugin grant. */
  default CompletableFuture<CosmeticResult> unlock(UUID player, String cosmeticId) {
    // Delegates to the three-argument unlock with PLUGIN, so any grant made without a source is
    // filed the same way as a grant from another plugin; pass a source through the full overload
    // if it should be recorded as something else.
    return unlock(player, cosmeticId, CosmeticSource.PLUGIN);
  }

  /** Takes ownership of a cosmetic back. */
  CompletableFuture<CosmeticResult> revoke(UUID player, String cosmeticId);

  /** Equips an owned cosmetic in its slot. */
  CompletableFuture<CosmeticResult> equip(UUID player, String cosmeticId);

  /** Unequips what the player wears in the slot. */
  CompletableFuture<CosmeticResult> unequip(UUID player, CosmeticSlot slot);

  /** Sets whether the player hides the cosmetics of other players. */
  CompletableFuture<Boolean> hideOthers(UUID player, boolean hide);

  /** Registers a plugin cosmetic. */
  Subscription register(Cosmetic cosmetic);

  /** Registers renderer code for a shape id. */
  Subscription registerShape(String shapeId, CosmeticRenderer renderer);

  /** Adds a view filter; a cosmetic reaches a viewer only when every filter lets it through. */
  Subscription addViewFilter(CosmeticViewFilter filter);

  /** Registers code for an effect kind id. */
  Subscription registerEffectKind(String kindId, CosmeticEffectKind kind);

  /** Whether the slot is switched on. */
  boolean active(CosmeticSlot slot);

  /** Switches all cosmetics of the slot on. */
  void enable(CosmeticSlot slot);

  /** Switches all cosmetics of the slot off. */
  void disable(CosmeticSlot slot);

  /** Drops the runtime switch state of the slot. */
  void reset(CosmeticSlot slot);

  /** Fires the effect the player wears in the slot at the given spot. */
  boolean playEffect(UUID player, CosmeticSlot slot, CosmeticSpot spot);

  /** Fires the effect the player wears in the slot without an explicit spot. */
  boolean playEffect(UUID player, CosmeticSlot slot);

  /** Fires one cosmetic's effect for the giving player at the given spot. */
  boolean playEffect(UUID giver, Cosmetic effect, CosmeticSpot spot);

  /** Stops a player's running effects, answering how many were stopped. */
  int stopEffects(UUID player);

  /** Binds a projectile to the player's projectile trail. */
  boolean trail(UUID player, UUID projectile);

  /** Spawns a cosmetic effect entity for the source. */
  boolean effectEntity(UUID source);

  /** Whether the slot's automatic mode is on (see {@link #setAutomatic}). */
  boolean automatic(CosmeticSlot slot);

  /** Switches the slot's automatic mode on or off at runtime. */
  void setAutomatic(CosmeticSlot slot, boolean automatic);

  /** Drops the runtime state of the slot's automatic mode. */
  void resetAutomatic(CosmeticSlot slot);
}
