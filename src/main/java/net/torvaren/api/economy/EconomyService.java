/*
 * Exposes player balances to plugins. Currencies are listed synchronously and one of them is
 * primary, while balance reads and deposit, withdraw and set answer later through futures.
 * Mutations complete with an EconomyResult carrying success, the balance and a failure reason.
 * enabled lets callers check whether the subsystem is active before calling, and its default
 * answers true.
 */
package net.torvaren.api.economy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Facade for plugins that need to read or modify player balances. Balance operations are
 * asynchronous and answer with {@link CompletableFuture}s.
 */
public interface EconomyService {

  /** Whether the economy subsystem is currently active. */
  default boolean enabled() { return true; }

  /** The registered currencies. */
  List<Currency> currencies();

  /** The currency used as the primary balance. */
  Currency primaryCurrency();

  /** The registered currency behind an id, case-insensitive. */
  default Optional<Currency> currency(String id) {
    // Only registered currencies are found, and the first match wins; a null id answers empty
    // because equalsIgnoreCase(null) is false.
    return currencies().stream().filter(currency -> currency.id().equalsIgnoreCase(id)).findFirst();
  }

  // -- Reads -----------------------------------------------------------

  /** Returns the player's balance in {@code currency}. */
  CompletableFuture<Long> balance(UUID uuid, Currency currency);

  // -- Mutations -------------------------------------------------------

  /** Deposits {@code amount} into the player's balance. */
  CompletableFuture<EconomyResult> deposit(UUID uuid, Currency currency, long amount);

  /** Withdraws {@code amount} from the player's balance. */
  CompletableFuture<EconomyResult> withdraw(UUID uuid, Currency currency, long amount);

  /** Sets the player's balance to {@code newBalance}. */
  CompletableFuture<EconomyResult> set(UUID uuid, Currency currency, long newBalance);
}
