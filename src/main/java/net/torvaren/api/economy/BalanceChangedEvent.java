/*
 * Announces one balance change with the player, currency, kind of change, amount and resulting
 * balance.
 */
package net.torvaren.api.economy;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** Fired whenever a balance has been modified. */
public record BalanceChangedEvent(
    UUID uuid,
    Currency currency,
    Type type,
    long amount,
    long newBalance
) implements TorvarenEvent {

  public enum Type { DEPOSIT, WITHDRAW, SET }
}
