/*
 * Carries an effect start (player, cosmetic, spot and trigger) to listeners before it renders. A
 * listener stops the effect with setCancelled. The slot is read from the cosmetic, not stored.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.Cancellable;
import net.torvaren.api.event.TorvarenEvent;

/**
 * A cosmetic effect is about to start. Cancel the event to keep the effect from starting.
 */
public final class CosmeticEffectEvent implements TorvarenEvent, Cancellable {

    /** Where a cosmetic effect came from. */
    public enum Trigger {
        /** Started through the api. */
        API,
        /** Started by a kill. */
        KILL,
        /** Started by a projectile. */
        PROJECTILE,
        /** Started by a command. */
        COMMAND
    }

    private final UUID player;
    private final Cosmetic cosmetic;
    private final CosmeticSpot spot;
    private final Trigger trigger;
    /**
     * Volatile, so a cancel set by a listener on another thread is seen by the code that fired the
     * event.
     */
    private volatile boolean cancelled;

    /**
     * All four values are required; a null throws at construction, so the accessors never return
     * null.
     */
    public CosmeticEffectEvent(UUID player, Cosmetic cosmetic, CosmeticSpot spot, Trigger trigger) {
        this.player = Objects.requireNonNull(player, "player");
        this.cosmetic = Objects.requireNonNull(cosmetic, "cosmetic");
        this.spot = Objects.requireNonNull(spot, "spot");
        this.trigger = Objects.requireNonNull(trigger, "trigger");
    }

    public UUID player() {
        return player;
    }

    /** The cosmetic about to render. */
    public Cosmetic cosmetic() {
        return cosmetic;
    }

    /**
     * Always the cosmetic's own slot, so it cannot disagree with cosmetic().
     */
    public CosmeticSlot slot() {
        return cosmetic.slot();
    }

    /** Where the effect plays. */
    public CosmeticSpot spot() {
        return spot;
    }

    public Trigger trigger() {
        return trigger;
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
