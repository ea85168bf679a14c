/*
 * Holds the shop's cosmetics in two layers: immutable maps that load swaps in whole, and a runtime
 * map guarded by the catalog lock that register fills and the returned subscription empties again.
 * Readers take the volatile configured, category and rarity maps without locking and lock only to
 * read the runtime map, so each map is seen either old or new, never half built. all merges both
 * layers, drops runtime entries whose identifier is also configured, and sorts by the shop order,
 * which looks up rarities through rarityOf. of, shown and categories all filter that merged,
 * sorted list.
 */
package net.torvaren.shared.cosmetics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticPrice;
import net.torvaren.api.cosmetics.CosmeticRarity;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.event.Subscription;

/**
 * The cosmetics visible on this server.
 *
 * <p>
 * Thread safe. Built from the configuration by {@link #load} and extended at runtime through
 * {@link #register}.
 */
public final class CosmeticCatalog {

    /**
     * Used when the operator configures no rarities so a definition always has one to point at.
     */
    private static final CosmeticRarity FALLBACK_RARITY = CosmeticRarity.of("common", "Common", 0xA3A3A3, 0);

    /**
     * The cosmetics read from the configuration. Immutable and shared.
     */
    private volatile Map<String, Cosmetic> configured = Map.of();

    /**
     * The configured category of each slot. Immutable and shared.
     */
    private volatile Map<CosmeticSlot, CosmeticCategory> categories = Map.of();

    /**
     * The configured rarities by identifier. Immutable and shared.
     */
    private volatile Map<String, CosmeticRarity> rarities = Map.of();

    /**
     * What was registered at runtime. Guarded by the catalog lock.
     */
    private final Map<String, Cosmetic> registered = new LinkedHashMap<>();

    /**
     * Replaces the configured cosmetics, the categories and the rarities. Duplicates collapse on
     * their identifier, the first seen wins.
     *
     * @param cosmetics    the configured cosmetics
     * @param categoryList the configured categories
     * @param rarityList   the configured rarities
     */
    public synchronized void load(List<Cosmetic> cosmetics, List<CosmeticCategory> categoryList, List<CosmeticRarity> rarityList) {
        // Keeps the first cosmetic per identifier in list order, so a later duplicate is dropped
        // silently rather than rejected.
        Map<String, Cosmetic> byId = new LinkedHashMap<>();
        for (Cosmetic cosmetic : cosmetics) {
            byId.putIfAbsent(cosmetic.id(), cosmetic);
        }

        // One category per slot: the first one listed wins, and a second entry for the same slot
        // is ignored.
        Map<CosmeticSlot, CosmeticCategory> bySlot = new LinkedHashMap<>();
        for (CosmeticCategory category : categoryList) {
            bySlot.putIfAbsent(category.slot(), category);
        }

        // Sorted by order first, so a duplicate identifier keeps the rarity with the lowest order.
        Map<String, CosmeticRarity> byRarity = new LinkedHashMap<>();
        // Sorting an ordered stream is stable, so two rarities with the same identifier and the
        // same order keep the one listed first.
        rarityList.stream()
                .sorted(Comparator.comparingInt(CosmeticRarity::order))
                .forEach(rarity -> byRarity.putIfAbsent(rarity.id(), rarity));

        // All three maps are fully built before any is published, and each assignment is a
        // volatile write, so lock-free readers only ever see complete maps. Map.copyOf does not
        // keep the insertion order of the linked maps, which is why all and rarities sort instead
        // of relying on it.
        this.configured = Map.copyOf(byId);
        this.categories = Map.copyOf(bySlot);
        this.rarities = Map.copyOf(byRarity);
    }

    /**
     * Registers a cosmetic at runtime. Returns a {@link Subscription} that takes it back out.
     *
     * @param cosmetic the cosmetic to register
     * @return a subscription to unregister it
     * @throws IllegalArgumentException if a cosmetic with the same identifier already exists
     */
    public synchronized Subscription register(Cosmetic cosmetic) {
        Objects.requireNonNull(cosmetic, "cosmetic");
        // The identifier is checked against both layers, so a runtime cosmetic never shadows or
        // replaces a configured one. A later load can still configure the same identifier, and all
        // then hides the runtime entry.
        if (configured.containsKey(cosmetic.id()) || registered.containsKey(cosmetic.id())) {
            throw new IllegalArgumentException("the cosmetic " + cosmetic.id() + " already exists");
        }
        registered.put(cosmetic.id(), cosmetic);
        // The subscription removes only this exact instance. If the identifier is freed and
        // registered again, the old subscription leaves the new entry alone, and calling it twice
        // does nothing.
        return () -> unregister(cosmetic);
    }

    /**
     * Finds a cosmetic by its identifier. The configured cosmetics take precedence over a runtime
     * registration.
     *
     * @param id the cosmetic identifier
     * @return the cosmetic when it is known
     */
    public Optional<Cosmetic> find(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // No lock is needed here, because configured is an immutable map read through a volatile
        // field. The lock is taken only for the mutable runtime map.
        Cosmetic cosmetic = configured.get(id);
        if (cosmetic != null) {
            return Optional.of(cosmetic);
        }
        synchronized (this) {
            return Optional.ofNullable(registered.get(id));
        }
    }

    /**
     * Every cosmetic, in the order of the shop.
     *
     * @return the whole catalog
     */
    public List<Cosmetic> all() {
        // The list is rebuilt and re-sorted on every call, so of, shown and categories each pay
        // for a full merge and sort.
        List<Cosmetic> all = new ArrayList<>(configured.values());
        synchronized (this) {
            registered.values().stream()
                    // A runtime identifier can never take a configured one from the shop.
                    .filter(cosmetic -> !configured.containsKey(cosmetic.id()))
                    .forEach(all::add);
        }
        // The sort runs outside the lock, and the comparator calls rarityOf, which reads whatever
        // rarities map is current at that moment.
        all.sort(order());
        return List.copyOf(all);
    }

    /**
     * The cosmetics of one slot, in the order of the shop.
     *
     * @param slot the slot
     * @return its cosmetics
     */
    public List<Cosmetic> of(CosmeticSlot slot) {
        // Filters the already sorted merged list, so the result keeps the shop order.
        return all().stream().filter(cosmetic -> cosmetic.slot().equals(slot)).toList();
    }

    /**
     * Every cosmetic from a category the operator lets the shop show.
     *
     * @return the cosmetics shown in the shop, in its order
     */
    public List<Cosmetic> shown() {
        // A slot with no configured category counts as enabled, because the fallback category is
        // always enabled.
        return all().stream().filter(cosmetic -> enabled(cosmetic.slot())).toList();
    }

    /**
     * The configured category of a slot. An unconfigured slot gets the fallback category.
     *
     * @param slot the slot
     * @return its category, never null
     */
    public CosmeticCategory category(CosmeticSlot slot) {
        CosmeticCategory category = categories.get(slot);
        // A new fallback is built on every call and is not cached. It is enabled, has order 100
        // and applies to every group.
        return category != null ? category : CosmeticCategory.fallback(slot);
    }

    /**
     * Whether the operator lets the shop show a slot.
     *
     * @param slot the slot
     * @return true if its category is enabled
     */
    public boolean enabled(CosmeticSlot slot) {
        return category(slot).enabled();
    }

    /**
     * The categories a player can browse, in the order of the menu. Disabled categories and
     * categories without any cosmetic are out.
     *
     * @return every category to show in the shop
     */
    public List<CosmeticCategory> categories() {
        // Starts from the configured slots and adds every slot that has a cosmetic, so an
        // unconfigured slot still appears through its fallback category. Example: hats configured
        // at order 1 and enabled, capes configured but disabled, and cosmetics only in hats and
        // trails. The slots become hats, capes and trails; capes is dropped as disabled, which
        // leaves hats at 1, then trails at 100.
        Set<CosmeticSlot> slots = new LinkedHashSet<>(categories.keySet());
        all().forEach(cosmetic -> slots.add(cosmetic.slot()));
        // Only slots that have at least one cosmetic are listed.
        List<CosmeticSlot> used = all().stream().map(Cosmetic::slot).distinct().toList();
        // When two categories have the same order, the tie breaks on the slot identifier, so two
        // fallback categories at 100 come out in identifier order.
        return slots.stream()
                .map(this::category)
                .filter(CosmeticCategory::enabled)
                .filter(category -> used.contains(category.slot()))
                .sorted(Comparator.comparingInt(CosmeticCategory::order).thenComparing(c -> c.slot().id()))
                .toList();
    }

    /**
     * The rarities, lowest order first.
     *
     * @return the rarities
     */
    public List<CosmeticRarity> rarities() {
        // Sorted on every call, because the stored map has no defined iteration order. Rarities
        // with equal orders therefore come out in no fixed order.
        return rarities.values().stream().sorted(Comparator.comparingInt(CosmeticRarity::order)).toList();
    }

    /**
     * Finds a rarity by its identifier.
     *
     * @param id the rarity identifier
     * @return the rarity when it is known
     */
    public Optional<CosmeticRarity> rarity(String id) {
        // A null identifier yields empty instead of reaching the immutable map, whose get throws
        // on null.
        return Optional.ofNullable(id == null ? null : rarities.get(id));
    }

    /**
     * The rarity of a cosmetic. An identifier the operator did not configure falls back to the
     * rarity with the lowest order, or to a built-in common rarity when none is configured.
     *
     * @param cosmetic the cosmetic
     * @return its rarity, never null
     */
    public CosmeticRarity rarityOf(Cosmetic cosmetic) {
        CosmeticRarity rarity = rarities.get(cosmetic.rarity());
        if (rarity != null) {
            return rarity;
        }
        // Falls back to the configured rarity with the lowest order, or to the built-in common
        // rarity when none is configured. Example: with epic at 3 and rare at 2, an unknown
        // identifier gets rare.
        return rarities().stream().findFirst().orElse(FALLBACK_RARITY);
    }

    /**
     * @return the order of the shop: by order, rarity, purchasable first, then currency, price and
     *         identifier
     */
    private Comparator<Cosmetic> order() {
        // The cosmetic's own order comes first, so rarity only decides between equal orders. A
        // cosmetic without a price tag sorts with currency "" and amount 0, which puts it ahead of
        // priced ones in the same group. The identifier comes last and makes the order total, so
        // repeated calls sort the same way.
        return Comparator.comparingInt(Cosmetic::order)
                .thenComparingInt(cosmetic -> rarityOf(cosmetic).order())
                // Cosmetics that cannot be bought come after the purchasable ones of the same rarity.
                .thenComparingInt(cosmetic -> cosmetic.purchasable() ? 0 : 1)
                .thenComparing(cosmetic -> cosmetic.priceTag().map(CosmeticPrice::currency).orElse(""))
                .thenComparingLong(cosmetic -> cosmetic.priceTag().map(CosmeticPrice::amount).orElse(0L))
                .thenComparing(Cosmetic::id);
    }

    /**
     * Takes a runtime cosmetic back out of the catalog.
     *
     * @param cosmetic the cosmetic to unregister
     */
    private synchronized void unregister(Cosmetic cosmetic) {
        // The two-argument remove deletes the entry only while it still maps to this instance, so
        // a stale subscription changes nothing.
        registered.remove(cosmetic.id(), cosmetic);
    }
}
