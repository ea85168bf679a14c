/*
 * Serves as the EconomyService while the feature is off: queries answer with empty or zero values,
 * and every balance change completes at once with a SYSTEM_DISABLED failure.
 */
package net.torvaren.shared.economy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.economy.EconomyService;

/** The economy service used when the feature is switched off, every change of a balance fails. */
public final class DisabledEconomyService implements EconomyService {

    /**
     * One already-completed future is shared by deposit, withdraw and set, so no call does any
     * work; the failure carries 0 as its balance.
     */
    private static final CompletableFuture<EconomyResult> DISABLED = CompletableFuture
            .completedFuture(EconomyResult.failure(EconomyResult.FailureReason.SYSTEM_DISABLED, 0L));

    @Override
    public boolean enabled() {
        return false;
    }

    @Override
    public List<Currency> currencies() {
        return List.of();
    }

    @Override
    public Currency primaryCurrency() {
        // There is no currency to return, so this throws rather than answering, and enabled can be
        // checked beforehand.
        throw new IllegalStateException("the economy system is disabled in config.yml");
    }

    @Override
    public CompletableFuture<Long> balance(UUID uuid, Currency currency) {
        // Every player reads as 0, whatever currency is asked for.
        return CompletableFuture.completedFuture(0L);
    }

    @Override
    public CompletableFuture<EconomyResult> deposit(UUID uuid, Currency currency, long amount) {
        return DISABLED;
    }

    @Override
    public CompletableFuture<EconomyResult> withdraw(UUID uuid, Currency currency, long amount) {
        return DISABLED;
    }

    @Override
    public CompletableFuture<EconomyResult> set(UUID uuid, Currency currency, long value) {
        return DISABLED;
    }
}
