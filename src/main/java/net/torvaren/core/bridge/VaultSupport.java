/*
 * Looks up Torvaren's economy again on every call and turns its asynchronous operations into
 * blocking calls with a bounded wait. Each entry point first checks that TorvarenProvider is
 * available and the economy enabled, and returns empty, false or zero when it is not. Reads use
 * the cached player profile when there is one and otherwise fall back to the economy service or
 * Bukkit's offline player data. Writes and account creation wait on the returned future through
 * await, which logs failures and turns them into empty results.
 */
package net.torvaren.core.bridge;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.Torvaren;
import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.core.command.CurrencyNames;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** Shared Torvaren resolution and completion of the current async economy operations. */
final class VaultSupport {

    /**
     * The longest time await waits; a slower operation is reported as empty rather than holding
     * the calling thread any longer.
     */
    private static final long TIMEOUT_SECONDS = 3L;

    private final Plugin plugin;

    VaultSupport(final Plugin plugin) {
        this.plugin = plugin;
    }

    Optional<EconomyService> economy() {
        // The availability check has to come before TorvarenProvider.get(); a present but
        // disabled economy is also reported as empty.
        if (!TorvarenProvider.isAvailable()) return Optional.empty();
        final EconomyService economy = TorvarenProvider.get().economy();
        return economy.enabled() ? Optional.of(economy) : Optional.empty();
    }

    Optional<Currency> currency(final String currencyId) {
        // A null id means the primary currency; any other id is looked up and may not be found.
        return economy().flatMap(economy -> currencyId == null
                ? Optional.of(economy.primaryCurrency()) : economy.currency(currencyId));
    }

    List<String> currencyIds() {
        return economy().map(economy -> economy.currencies().stream().map(Currency::id).toList()).orElse(List.of());
    }

    String currencyName(final Currency currency) {
        // Rendered for the Torvaren locale with Locale.ROOT, then flattened to plain text so no
        // formatting reaches Vault.
        return PlainTextComponentSerializer.plainText()
                .serialize(CurrencyNames.render(TorvarenProvider.get().locale(), currency, Locale.ROOT));
    }

    boolean hasAccount(final UUID id) {
        if (economy().isEmpty()) return false;
        // A cached profile is enough; otherwise the account counts as existing when Bukkit knows
        // the player as online or as having played before.
        if (TorvarenProvider.get().profiles().getCached(id).isPresent()) return true;
        final OfflinePlayer player = Bukkit.getOfflinePlayer(id);
        return player.isOnline() || player.hasPlayedBefore();
    }

    Optional<String> accountName(final UUID id) {
        if (!TorvarenProvider.isAvailable()) return Optional.empty();
        // The cached profile name comes first; after that Bukkit's offline name is used, and a
        // null name gives an empty Optional.
        return TorvarenProvider.get().profiles().getCached(id)
                .map(PlayerProfile::getName)
                .or(() -> Optional.ofNullable(Bukkit.getOfflinePlayer(id).getName()));
    }

    long balance(final UUID id, final Currency currency) {
        if (economy().isEmpty()) return 0L;
        // A cached profile is read directly without waiting; otherwise the service is queried, and
        // a timeout or failure reads as 0.
        return TorvarenProvider.get().profiles().getCached(id)
                .map(profile -> profile.balance(currency))
                .orElseGet(() -> await(economy().get().balance(id, currency)).orElse(0L));
    }

    Optional<EconomyResult> deposit(final UUID id, final Currency currency, final long amount) {
        return economy().flatMap(service -> await(service.deposit(id, currency, amount)));
    }

    Optional<EconomyResult> withdraw(final UUID id, final Currency currency, final long amount) {
        return economy().flatMap(service -> await(service.withdraw(id, currency, amount)));
    }

    Optional<EconomyResult> set(final UUID id, final Currency currency, final long balance) {
        return economy().flatMap(service -> await(service.set(id, currency, balance)));
    }

    boolean createAccount(final UUID id, final String name) {
        if (economy().isEmpty() || name == null) return false;
        final Torvaren torvaren = TorvarenProvider.get();
        // A profile that is already cached counts as created, so nothing is loaded or unloaded.
        if (torvaren.profiles().getCached(id).isPresent()) return true;
        final boolean online = Bukkit.getPlayer(id) != null;
        // Offline players are only loaded to create the profile, then unloaded again.
        final CompletableFuture<Boolean> work = torvaren.profiles().load(id, name)
                .thenCompose(profile -> online
                        ? CompletableFuture.completedFuture(null)
                        : torvaren.profiles().unload(id))
                .thenApply(ignored -> Boolean.TRUE);
        // True only if the load, and for offline players the unload, finish within the timeout;
        // any failure or timeout gives false.
        return await(work).orElse(false);
    }

    static String failureMessage(final EconomyResult result) {
        // Empty on success; otherwise the failure reason's enum name in lower case.
        return result.success() ? "" : result.failureReason().name().toLowerCase(Locale.ROOT);
    }

    private <T> Optional<T> await(final CompletableFuture<T> operation) {
        try {
            return Optional.ofNullable(operation.get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        } catch (final InterruptedException ex) {
            // Sets the interrupt flag again so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (final Exception ex) {
            // Timeouts and execution failures are logged here and turned into an empty result,
            // which callers treat as zero, false or a timed-out failure.
            plugin.getLogger().log(Level.WARNING, "Vault economy call failed", ex);
            return Optional.empty();
        }
    }
}
