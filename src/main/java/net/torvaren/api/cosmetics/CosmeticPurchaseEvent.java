/*
 * Tells listeners that a purchase is about to happen. The event carries the buyer, the cosmetic
 * and the price to be paid, and listeners can cancel it.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * A player buys a cosmetic. Cancel the event to stop the purchase.
 */
public final class CosmeticPurchaseEvent implements TorvarenEvent, Cancellable {

    private final UUID player;
    private final Cosmetic cosmetic;
    private final CosmeticPrice price;
    /**
     * Volatile, so a cancel made by a listener on another thread is seen where the event was
     * fired.
     */
    private volatile boolean cancelled;

    public CosmeticPurchaseEvent(UUID player, Cosmetic cosmetic, CosmeticPrice price) {
        this.player = Objects.requireNonNull(player, "player");
        this.cosmetic = Objects.requireNonNull(cosmetic, "cosmetic");
        // The price is passed in separately from cosmetic.price() and must not be null.
        this.price = Objects.requireNonNull(price, "price");
    }

    public UUID player() {
        return player;
    }

    public Cosmetic cosmetic() {
        return cosmetic;
    }

    /** What the buyer pays. */
    public CosmeticPrice price() {
        return price;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
