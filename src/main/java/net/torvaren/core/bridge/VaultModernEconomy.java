/*
 * Implements the Vault2 Economy interface on top of Torvaren's economy by handing every lookup
 * and change to one VaultSupport. Overloads without a currency pass null, which VaultSupport maps
 * to the primary currency; world names and the plugin argument are accepted but never used.
 * Amounts are turned into a long unit count by VaultAmounts.toUnits before they are checked.
 * Deposit, withdraw and set all go through transact, which checks the currency and amount, makes
 * the blocking service call and turns its EconomyResult, or the lack of one, into an
 * EconomyResponse. Shared-account and membership methods report no support and treat each account
 * as owned only by itself.
 */
package net.torvaren.core.bridge;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.milkbowl.vault2.economy.AccountPermission;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.economy.EconomyService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridges every {@link EconomyService} currency to Vault2. Accounts are player
 * UUIDs; persistent account and membership mutations are unsupported.
 */
public final class VaultModernEconomy implements Economy {

    /**
     * The only state this class holds; the economy service and currencies are looked up again on
     * every call instead of being cached here.
     */
    private final VaultSupport support;

    public VaultModernEconomy(final Plugin plugin) {
        this.support = new VaultSupport(plugin);
    }

    @Override
    public boolean isEnabled() {
        // False both when Torvaren is unavailable and when its economy service reports itself
        // disabled, because economy() returns empty in either case.
        return support.economy().isPresent();
    }

    @Override
    public String getName() {
        return "TORVAREN";
    }

    @Override
    public boolean hasSharedAccountSupport() {
        return false;
    }

    @Override
    public boolean hasMultiCurrencySupport() {
        return true;
    }

    @Override
    public int fractionalDigits(final String plugin) {
        // Zero digits fits the whole-unit long balances used by every read and transaction in this
        // class.
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String format(final BigDecimal amount) {
        // Formats in the primary currency, because a null currency id resolves to it in
        // VaultSupport.currency.
        return format(amount, null);
    }

    @Override
    public String format(final String plugin, final BigDecimal amount) {
        // The plugin name is ignored, and the amount is formatted in the primary currency just
        // like the single-argument form.
        return format(amount, null);
    }

    @Override
    public String format(final BigDecimal amount, final String currencyId) {
        // Negative unit counts are clamped to zero, so an amount that converts to -5 units formats
        // as "0 " followed by the currency name. When no currency resolves (economy disabled or
        // unknown id), only the bare number is returned.
        final long units = Math.max(0L, VaultAmounts.toUnits(amount));
        return support.currency(currencyId)
                .map(currency -> units + " " + support.currencyName(currency))
                .orElse(String.valueOf(units));
    }

    @Override
    public String format(final String plugin, final BigDecimal amount, final String currencyId) {
        return format(amount, currencyId);
    }

    @Override
    public boolean hasCurrency(final String currencyId) {
        // Unlike support.currency, a null id is not turned into the primary currency here; it is
        // passed straight to economy.currency.
        return support.economy().flatMap(economy -> economy.currency(currencyId)).isPresent();
    }

    @Override
    public String getDefaultCurrency(final String plugin) {
        // Returns an empty string rather than null when the economy is unavailable.
        return support.currency(null).map(Currency::id).orElse("");
    }

    @Override
    public String defaultCurrencyNamePlural(final String plugin) {
        return support.currency(null).map(support::currencyName).orElse("");
    }

    @Override
    public String defaultCurrencyNameSingular(final String plugin) {
        // Returns the same text as the plural form, because currencyName renders a single name for
        // a currency.
        return defaultCurrencyNamePlural(plugin);
    }

    @Override
    public Collection<String> currencies() {
        // Empty list when the economy is unavailable.
        return support.currencyIds();
    }

    @Override
    public boolean createAccount(final UUID accountId, final String name) {
        return support.createAccount(accountId, name);
    }

    @Override
    public boolean createAccount(final UUID accountId, final String name, final boolean player) {
        // Accounts that are not for players are always refused; player accounts are created the
        // same way as in the two-argument form.
        return player && support.createAccount(accountId, name);
    }

    @Override
    public boolean createAccount(final UUID accountId, final String name, final String worldName) {
        // The world name is ignored, because accounts are not kept per world.
        return support.createAccount(accountId, name);
    }

    @Override
    public boolean createAccount(final UUID accountId, final String name, final String worldName, final boolean player) {
        return createAccount(accountId, name, player);
    }

    @Override
    public Map<UUID, String> getUUIDNameMap() {
        // Only online players are listed, in Bukkit's iteration order; accounts that hasAccount
        // accepts for offline players do not appear in this map.
        final Map<UUID, String> names = new LinkedHashMap<>();
        for (final Player player : Bukkit.getOnlinePlayers())
            names.put(player.getUniqueId(), player.getName());
        return names;
    }

    @Override
    public Optional<String> getAccountName(final UUID accountId) {
        return support.accountName(accountId);
    }

    @Override
    public boolean hasAccount(final UUID accountId) {
        return support.hasAccount(accountId);
    }

    @Override
    public boolean hasAccount(final UUID accountId, final String worldName) {
        // The world is ignored, so this gives the same answer as the one-argument form.
        return support.hasAccount(accountId);
    }

    @Override
    public boolean renameAccount(final UUID accountId, final String name) {
        // Always false; names come from profiles or Bukkit and cannot be changed through this
        // bridge.
        return false;
    }

    @Override
    public boolean renameAccount(final String plugin, final UUID accountId, final String name) {
        return false;
    }

    @Override
    public boolean deleteAccount(final String plugin, final UUID accountId) {
        // Always false, so no account is ever removed through this bridge.
        return false;
    }

    @Override
    public boolean accountSupportsCurrency(final String plugin, final UUID accountId, final String currencyId) {
        // The account is not checked: every account supports every currency that exists in the
        // enabled economy.
        return hasCurrency(currencyId);
    }

    @Override
    public boolean accountSupportsCurrency(final String plugin, final UUID accountId,
                                           final String currencyId, final String worldName) {
        return hasCurrency(currencyId);
    }

    @Override
    public BigDecimal getBalance(final String plugin, final UUID accountId) {
        // Reads the primary currency; a disabled economy reads as zero.
        return balance(accountId, null);
    }

    @Override
    public BigDecimal getBalance(final String plugin, final UUID accountId, final String worldName) {
        // The world name is ignored, so this reads the same primary-currency balance.
        return balance(accountId, null);
    }

    @Override
    public BigDecimal getBalance(final String plugin, final UUID accountId,
                                 final String worldName, final String currencyId) {
        return balance(accountId, currencyId);
    }

    @Override
    public boolean has(final String plugin, final UUID accountId, final BigDecimal amount) {
        // Compares the primary-currency balance with the amount as given, without first converting
        // it to units; an unresolvable currency gives a zero balance.
        return balance(accountId, null).compareTo(amount) >= 0;
    }

    @Override
    public boolean has(final String plugin, final UUID accountId, final String worldName, final BigDecimal amount) {
        return has(plugin, accountId, amount);
    }

    @Override
    public boolean has(final String plugin, final UUID accountId, final String worldName,
                       final String currencyId, final BigDecimal amount) {
        // Same comparison against the named currency; a null id falls back to the primary
        // currency.
        return balance(accountId, currencyId).compareTo(amount) >= 0;
    }

    @Override
    public EconomyResponse set(final String plugin, final UUID accountId, final BigDecimal balance) {
        // The empty world name is passed on but never used; the null currency selects the primary
        // currency.
        return set(plugin, accountId, "", null, balance);
    }

    @Override
    public EconomyResponse set(final String plugin, final UUID accountId,
                               final String worldName, final BigDecimal balance) {
        return set(plugin, accountId, worldName, null, balance);
    }

    @Override
    public EconomyResponse set(final String plugin, final UUID accountId, final String worldName,
                               final String currencyId, final BigDecimal balance) {
        // Setting goes through transact, which is the only path that accepts a zero amount.
        return transact(accountId, currencyId, balance, Operation.SET);
    }

    @Override
    public EconomyResponse canWithdraw(final String plugin, final UUID accountId, final BigDecimal amount) {
        return canWithdraw(plugin, accountId, "", null, amount);
    }

    @Override
    public EconomyResponse canWithdraw(final String plugin, final UUID accountId,
                                       final String worldName, final BigDecimal amount) {
        return canWithdraw(plugin, accountId, worldName, null, amount);
    }

    @Override
    public EconomyResponse canWithdraw(final String plugin, final UUID accountId, final String worldName,
                                       final String currencyId, final BigDecimal amount) {
        // Only checks the balance and changes nothing; the account is not required to exist here,
        // unlike canDeposit.
        final Optional<Currency> currency = support.currency(currencyId);
        final long units = VaultAmounts.toUnits(amount);
        // On failure, the response carries the requested amount and a zero balance, and the
        // message tells a missing currency apart from a unit count of zero or less.
        if (currency.isEmpty() || units <= 0)
            return failure(amount, BigDecimal.ZERO, currency.isEmpty() ? "unknown currency" : "invalid amount");
        final long balance = support.balance(accountId, currency.get());
        // Succeeds when the balance covers the units. For example, a balance of 120 and an amount
        // of 50 succeed, reporting 50 and 120, while a balance of 40 fails as insufficient_funds,
        // reporting 50 and 40.
        return balance >= units
                ? new EconomyResponse(BigDecimal.valueOf(units), BigDecimal.valueOf(balance),
                EconomyResponse.ResponseType.SUCCESS, "")
                : failure(BigDecimal.valueOf(units), BigDecimal.valueOf(balance), "insufficient_funds");
    }

    @Override
    public EconomyResponse withdraw(final String plugin, final UUID accountId, final BigDecimal amount) {
        return transact(accountId, null, amount, Operation.WITHDRAW);
    }

    @Override
    public EconomyResponse withdraw(final String plugin, final UUID accountId,
                                    final String worldName, final BigDecimal amount) {
        // The world name is ignored, so this is the same primary-currency withdrawal as the
        // three-argument form.
        return transact(accountId, null, amount, Operation.WITHDRAW);
    }

    @Override
    public EconomyResponse withdraw(final String plugin, final UUID accountId, final String worldName,
                                    final String currencyId, final BigDecimal amount) {
        return transact(accountId, currencyId, amount, Operation.WITHDRAW);
    }

    @Override
    public EconomyResponse canDeposit(final String plugin, final UUID accountId, final BigDecimal amount) {
        return canDeposit(plugin, accountId, "", null, amount);
    }

    @Override
    public EconomyResponse canDeposit(final String plugin, final UUID accountId,
                                      final String worldName, final BigDecimal amount) {
        return canDeposit(plugin, accountId, worldName, null, amount);
    }

    @Override
    public EconomyResponse canDeposit(final String plugin, final UUID accountId, final String worldName,
                                      final String currencyId, final BigDecimal amount) {
        final Optional<Currency> currency = support.currency(currencyId);
        final long units = VaultAmounts.toUnits(amount);
        // A deposit also needs hasAccount to recognise the UUID (cached profile, online, or played
        // before), but this check still moves no money.
        if (currency.isEmpty() || units <= 0 || !support.hasAccount(accountId))
            return failure(amount, BigDecimal.ZERO, currency.isEmpty() ? "unknown currency" : "invalid account or amount");
        // The balance reported is the current one, before any deposit is made.
        return new EconomyResponse(BigDecimal.valueOf(units),
                BigDecimal.valueOf(support.balance(accountId, currency.get())),
                EconomyResponse.ResponseType.SUCCESS, "");
    }

    @Override
    public EconomyResponse deposit(final String plugin, final UUID accountId, final BigDecimal amount) {
        return transact(accountId, null, amount, Operation.DEPOSIT);
    }

    @Override
    public EconomyResponse deposit(final String plugin, final UUID accountId,
                                   final String worldName, final BigDecimal amount) {
        // The world name is ignored, so this is the same primary-currency deposit as the
        // three-argument form.
        return transact(accountId, null, amount, Operation.DEPOSIT);
    }

    @Override
    public EconomyResponse deposit(final String plugin, final UUID accountId, final String worldName,
                                   final String currencyId, final BigDecimal amount) {
        return transact(accountId, currencyId, amount, Operation.DEPOSIT);
    }

    @Override
    public boolean createSharedAccount(final String plugin, final UUID accountId,
                                       final String name, final UUID owner) {
        // Always false, matching hasSharedAccountSupport returning false.
        return false;
    }

    @Override
    public List<String> accountsAccessTo(final String plugin, final UUID accountId,
                                         final AccountPermission... permission) {
        // No account grants access to others, so both access queries return empty immutable lists.
        return List.of();
    }

    @Override
    public List<UUID> accountsWithAccessTo(final String plugin, final UUID accountId,
                                           final AccountPermission... permission) {
        return List.of();
    }

    @Override
    public boolean isAccountOwner(final String plugin, final UUID accountId, final UUID ownerId) {
        // An account's only owner is the player with the same UUID, so an account id checked
        // against itself is always true.
        return accountId.equals(ownerId);
    }

    @Override
    public boolean setOwner(final String plugin, final UUID accountId, final UUID ownerId) {
        return false;
    }

    @Override
    public boolean isAccountMember(final String plugin, final UUID accountId, final UUID memberId) {
        // The only member of an account is its own UUID, following the same rule as ownership.
        return accountId.equals(memberId);
    }

    @Override
    public boolean addAccountMember(final String plugin, final UUID accountId, final UUID memberId) {
        // Membership cannot be changed, whatever initial permissions are given.
        return false;
    }

    @Override
    public boolean addAccountMember(final String plugin, final UUID accountId,
                                    final UUID memberId, final AccountPermission... initialPermissions) {
        return false;
    }

    @Override
    public boolean removeAccountMember(final String plugin, final UUID accountId, final UUID memberId) {
        return false;
    }

    @Override
    public boolean hasAccountPermission(final String plugin, final UUID accountId,
                                        final UUID memberId, final AccountPermission permission) {
        // A player holds every permission on their own account and none on any other, whatever
        // permission is asked for.
        return accountId.equals(memberId);
    }

    @Override
    public boolean updateAccountPermission(final String plugin, final UUID accountId, final UUID memberId,
                                           final AccountPermission permission, final boolean value) {
        // Permissions are fixed by the rule above, so updates always report failure.
        return false;
    }

    /**
     * Shared by the has and getBalance methods: a null id reads the primary currency, and an
     * unresolvable currency gives BigDecimal.ZERO instead of failing.
     */
    private BigDecimal balance(final UUID accountId, final String currencyId) {
        return support.currency(currencyId)
                .map(currency -> BigDecimal.valueOf(support.balance(accountId, currency)))
                .orElse(BigDecimal.ZERO);
    }

    /**
     * Runs the three write operations with their checks in a fixed order: currency first, then
     * amount, then the blocking service call.
     */
    private EconomyResponse transact(final UUID accountId, final String currencyId,
                                     final BigDecimal amount, final Operation operation) {
        final Optional<Currency> currency = support.currency(currencyId);
        // The message tells a disabled economy apart from an unknown id; since a null id always
        // resolves while the economy is enabled, "unknown currency" only appears with a non-null
        // id.
        if (currency.isEmpty())
            return failure(amount, BigDecimal.ZERO, support.economy().isEmpty() ? "economy is disabled" : "unknown currency " + currencyId);
        final long units = VaultAmounts.toUnits(amount);
        // Negative amounts are always refused, and zero is accepted only for SET so a balance can
        // be cleared. For example, depositing 0 fails and reports the current balance, while
        // setting 0 goes on to the service.
        if (units < 0 || (units == 0 && operation != Operation.SET))
            return failure(amount, balance(accountId, currencyId), "amount must be a whole number of at least 1");

        // The switch covers every Operation constant, so no default branch is needed; adding a
        // constant means adding a case here.
        final Optional<EconomyResult> result = switch (operation) {
            case DEPOSIT -> support.deposit(accountId, currency.get(), units);
            case WITHDRAW -> support.withdraw(accountId, currency.get(), units);
            case SET -> support.set(accountId, currency.get(), units);
        };
        // Reports the unit count rather than the raw amount, the balance the service returned, and
        // an empty message on success or the lower-cased failure reason otherwise.
        return result.map(done -> new EconomyResponse(
                        BigDecimal.valueOf(units),
                        BigDecimal.valueOf(done.newBalance()),
                        done.success() ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE,
                        VaultSupport.failureMessage(done)))
                .orElseGet(() -> failure(BigDecimal.valueOf(units), BigDecimal.ZERO, "transaction timed out"));
    }

    /**
     * Builds every failure response in this class; a null amount becomes zero so the response
     * never carries null, for example when canDeposit is called with a null amount and an unknown
     * currency.
     */
    private static EconomyResponse failure(final BigDecimal amount, final BigDecimal balance,
                                           final String message) {
        return new EconomyResponse(amount == null ? BigDecimal.ZERO : amount, balance,
                EconomyResponse.ResponseType.FAILURE, message);
    }

    /**
     * Chooses which service call transact makes and whether a zero amount is allowed.
     */
    private enum Operation {
        DEPOSIT,
        WITHDRAW,
        SET
    }
}
