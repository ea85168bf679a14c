/*
 * Implements the EconomyService on a ProfileRepository, with reads and balance changes run on the
 * given executor. Each successful change publishes a BalanceChangedEvent. deposit, withdraw and
 * set check their amount on the calling thread, then hand a repository call to transact, which
 * rejects undeclared currencies without queuing any work.
 */
package net.torvaren.shared.economy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import net.torvaren.api.economy.BalanceChangedEvent;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.EventBus;
import net.torvaren.shared.storage.ProfileRepository;

/** Implementation of the economic system on top of the shared repository. */
public final class EconomyServiceImpl implements EconomyService {

    private final ProfileRepository repository;
    private final ExecutorService executor;
    private final List<Currency> currencies;
    private final Currency primaryCurrency;
    private final EventBus events;

    public EconomyServiceImpl(ProfileRepository repository, ExecutorService executor, List<Currency> currencies,
            Currency primaryCurrency, EventBus events) {
        this.repository = repository;
        this.executor = executor;
        // The list is copied, so later changes to the caller's list do not alter which currencies
        // count as declared.
        this.currencies = List.copyOf(currencies);
        this.primaryCurrency = primaryCurrency;
        this.events = events;
        // The primary currency must be among the declared ones, or construction fails.
        if (!this.currencies.contains(primaryCurrency)) {
            throw new IllegalArgumentException("primary currency " + primaryCurrency.id() + " is not declared");
        }
    }

    @Override public List<Currency> currencies() { return currencies; }

    @Override public Currency primaryCurrency() { return primaryCurrency; }

    @Override public CompletableFuture<Long> balance(UUID uuid, Currency currency) {
        // An undeclared currency reads as 0 at once without a lookup, and a player without a
        // profile also reads as 0.
        if (!currencies.contains(currency)) {
            return CompletableFuture.completedFuture(0L);
        }
        return CompletableFuture.supplyAsync(() -> repository.find(uuid)
                .map(profile -> profile.balance(currency)).orElse(0L), executor);
    }

    @Override public CompletableFuture<EconomyResult> deposit(UUID uuid, Currency currency, long amount) {
        // Non-positive amounts throw right away on the caller's thread instead of completing the
        // future with a failure.
        requirePositive(amount);
        return transact(uuid, currency, BalanceChangedEvent.Type.DEPOSIT, amount,
                () -> repository.incrementCurrency(uuid, currency, amount, true));
    }

    @Override public CompletableFuture<EconomyResult> withdraw(UUID uuid, Currency currency, long amount) {
        requirePositive(amount);
        // The repository receives the negated amount, while the event records it positive:
        // withdrawing 50 calls incrementCurrency with -50 and publishes 50.
        return transact(uuid, currency, BalanceChangedEvent.Type.WITHDRAW, amount,
                () -> repository.incrementCurrency(uuid, currency, -amount, false));
    }

    @Override public CompletableFuture<EconomyResult> set(UUID uuid, Currency currency, long value) {
        // Zero is allowed here, unlike for deposit and withdraw, and only negative values throw.
        if (value < 0) {
            throw new IllegalArgumentException("value must not be negative");
        }
        return transact(uuid, currency, BalanceChangedEvent.Type.SET, value,
                () -> repository.setCurrency(uuid, currency, value));
    }

    private CompletableFuture<EconomyResult> transact(UUID uuid, Currency currency, BalanceChangedEvent.Type type,
            long amount, Transaction transaction) {
        // An unknown currency becomes a completed UNKNOWN_CURRENCY failure instead of an
        // exception, and no event is published.
        if (!currencies.contains(currency)) {
            return CompletableFuture.completedFuture(
                    EconomyResult.failure(EconomyResult.FailureReason.UNKNOWN_CURRENCY, 0L));
        }
        // The repository call and the event both run on the executor, with the event published
        // after a successful change and before the future completes.
        return CompletableFuture.supplyAsync(() -> {
            EconomyResult result = transaction.run();
            // Failed results are returned unchanged and publish no event.
            if (result.success()) {
                events.publish(new BalanceChangedEvent(uuid, currency, type, amount, result.newBalance()));
            }
            return result;
        }, executor);
    }

    private static void requirePositive(long amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be strictly positive");
        }
    }

    @FunctionalInterface
    private interface Transaction {
        EconomyResult run();
    }
}
