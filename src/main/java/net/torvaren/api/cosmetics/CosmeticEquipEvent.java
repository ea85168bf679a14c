/*
 * Tells listeners that a player is about to equip a cosmetic, naming the cosmetic it would
 * replace. Listeners can cancel the equip.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * A player equips a cosmetic. Cancel the event to keep it from being equipped.
 */
public final class CosmeticEquipEvent implements TorvarenEvent, Cancellable {

    private final UUID player;
    private final Cosmetic cosmetic;
    private final String previous;
    /**
     * Volatile, so a cancel made by a listener on one thread is seen where the event was fired.
     */
    private volatile boolean cancelled;

    public CosmeticEquipEvent(UUID player, Cosmetic cosmetic, String previous) {
        this.player = Objects.requireNonNull(player, "player");
        this.cosmetic = Objects.requireNonNull(cosmetic, "cosmetic");
        // previous may be null when the slot was empty; unlike player and cosmetic, it is not
        // checked.
        this.previous = previous;
    }

    public UUID player() {
        return player;
    }

    /** The cosmetic being equipped. */
    public Cosmetic cosmetic() {
        return cosmetic;
    }

    /**
     * Derived from the cosmetic, so it always matches the slot being equipped.
     */
    public CosmeticSlot slot() {
        return cosmetic.slot();
    }

    /** The cosmetic it replaces, absent when the slot was empty. */
    public Optional<String> previous() {
        return Optional.ofNullable(previous);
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
