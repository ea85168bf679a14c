/*
 * Implements Vault's Economy interface over a VaultSupport helper that owns access to the
 * TORVAREN economy. Name-based calls resolve the name to a cached OfflinePlayer and delegate to
 * the OfflinePlayer overloads. World-specific overloads drop the world and delegate. Balances,
 * deposits and withdrawals all use the currency that support.currency(null) yields, and deposits
 * and withdrawals share transact. Every bank call answers NOT_IMPLEMENTED.
 */
package net.torvaren.core.bridge;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import net.torvaren.api.economy.Currency;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * The TORVAREN→Vault direction: TORVAREN's primary currency is the Vault economy. Amounts are
 * converted to whole units; banks are not supported.
 */
public final class VaultEconomy implements Economy {

  /**
   * Created once per instance and shared by every call; all account, balance and currency reads go
   * through it.
   */
  private final VaultSupport support;

  public VaultEconomy(final Plugin plugin) {
    support = new VaultSupport(plugin);
  }

  @Override
  public boolean isEnabled() {
    // Enabled only while support.economy() is present.
    return support.economy().isPresent();
  }

  @Override
  public String getName() {
    return "TORVAREN";
  }

  @Override
  public boolean hasBankSupport() {
    return false;
  }

  @Override
  public int fractionalDigits() {
    return 0; // TORVAREN amounts are whole units
  }

  @Override
  public String format(final double amount) {
    // Math.max turns the -1 "unset" result into 0, so NaN, infinite or negative input formats as 0
    // units. 1.4 rounds to 1 and takes the singular name.
    final long units = Math.max(0L, VaultAmounts.toUnits(amount));
    return units + " " + (units == 1 ? currencyNameSingular() : currencyNamePlural());
  }

  @Override
  public String currencyNamePlural() {
    return currencyName();
  }

  @Override
  public String currencyNameSingular() {
    return currencyName();
  }

  @Override
  public boolean hasAccount(final String playerName) {
    // An uncached or null name has no account, instead of triggering a profile lookup.
    return player(playerName).map(this::hasAccount).orElse(false);
  }

  @Override
  public boolean hasAccount(final OfflinePlayer player) {
    return support.hasAccount(player.getUniqueId());
  }

  @Override
  public boolean hasAccount(final String playerName, final String worldName) {
    return hasAccount(playerName); // the world is ignored
  }

  @Override
  public boolean hasAccount(final OfflinePlayer player, final String worldName) {
    return hasAccount(player);
  }

  @Override
  public double getBalance(final String playerName) {
    return player(playerName).map(this::getBalance).orElse(0D);
  }

  @Override
  public double getBalance(final OfflinePlayer player) {
    // 0 when no currency is available. The balance is whole units widened to double, so it never
    // has a fractional part.
    return support.currency(null)
        .map(currency -> (double) support.balance(player.getUniqueId(), currency))
        .orElse(0D);
  }

  @Override
  public double getBalance(final String playerName, final String world) {
    return getBalance(playerName);
  }

  @Override
  public double getBalance(final OfflinePlayer player, final String world) {
    return getBalance(player);
  }

  @Override
  public boolean has(final String playerName, final double amount) {
    // Compares the whole-unit balance with the raw double amount, so a balance of 10 has 9.6 but
    // not 10.2.
    return getBalance(playerName) >= amount;
  }

  @Override
  public boolean has(final OfflinePlayer player, final double amount) {
    return getBalance(player) >= amount;
  }

  @Override
  public boolean has(final String playerName, final String worldName, final double amount) {
    return has(playerName, amount);
  }

  @Override
  public boolean has(final OfflinePlayer player, final String worldName, final double amount) {
    return has(player, amount);
  }

  @Override
  public EconomyResponse withdrawPlayer(final String playerName, final double amount) {
    // A name that can't be resolved gets a FAILURE response carrying the requested amount.
    return player(playerName)
        .map(player -> withdrawPlayer(player, amount))
        .orElseGet(() -> unknownPlayer(amount));
  }

  @Override
  public EconomyResponse withdrawPlayer(final OfflinePlayer player, final double amount) {
    return transact(player, amount, false);
  }

  @Override
  public EconomyResponse withdrawPlayer(final String playerName, final String worldName, final double amount) {
    return withdrawPlayer(playerName, amount);
  }

  @Override
  public EconomyResponse withdrawPlayer(final OfflinePlayer player, final String worldName, final double amount) {
    return withdrawPlayer(player, amount);
  }

  @Override
  public EconomyResponse depositPlayer(final String playerName, final double amount) {
    return player(playerName)
        .map(player -> depositPlayer(player, amount))
        .orElseGet(() -> unknownPlayer(amount));
  }

  @Override
  public EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
    return transact(player, amount, true);
  }

  @Override
  public EconomyResponse depositPlayer(final String playerName, final String worldName, final double amount) {
    return depositPlayer(playerName, amount);
  }

  @Override
  public EconomyResponse depositPlayer(final OfflinePlayer player, final String worldName, final double amount) {
    return depositPlayer(player, amount);
  }

  // Banks are not supported.

  @Override public EconomyResponse createBank(final String name, final String player) { return noBanks(); }
  @Override public EconomyResponse createBank(final String name, final OfflinePlayer player) { return noBanks(); }
  @Override public EconomyResponse deleteBank(final String name) { return noBanks(); }
  @Override public EconomyResponse bankBalance(final String name) { return noBanks(); }
  @Override public EconomyResponse bankHas(final String name, final double amount) { return noBanks(); }
  @Override public EconomyResponse bankWithdraw(final String name, final double amount) { return noBanks(); }
  @Override public EconomyResponse bankDeposit(final String name, final double amount) { return noBanks(); }
  @Override public EconomyResponse isBankOwner(final String name, final String playerName) { return noBanks(); }
  @Override public EconomyResponse isBankOwner(final String name, final OfflinePlayer player) { return noBanks(); }
  @Override public EconomyResponse isBankMember(final String name, final String playerName) { return noBanks(); }
  @Override public EconomyResponse isBankMember(final String name, final OfflinePlayer player) { return noBanks(); }

  /**
   * An empty immutable list, consistent with hasBankSupport returning false.
   */
  @Override
  public List<String> getBanks() {
    return List.of();
  }

  @Override
  public boolean createPlayerAccount(final String playerName) {
    return player(playerName).map(this::createPlayerAccount).orElse(false);
  }

  @Override
  public boolean createPlayerAccount(final OfflinePlayer player) {
    // Returns support.createAccount's answer for the UUID and name unchanged.
    return support.createAccount(player.getUniqueId(), player.getName());
  }

  @Override
  public boolean createPlayerAccount(final String playerName, final String worldName) {
    return createPlayerAccount(playerName);
  }

  @Override
  public boolean createPlayerAccount(final OfflinePlayer player, final String worldName) {
    return createPlayerAccount(player);
  }

  /** Resolve, convert, answer — the whole-unit charge TORVAREN makes / grants. */
  private EconomyResponse transact(final OfflinePlayer player, final double amount, final boolean deposit) {
    // The currency is resolved first, so a disabled economy fails before any conversion and
    // reports a balance of 0.
    final Optional<Currency> currency = support.currency(null);
    if (currency.isEmpty()) {
      return new EconomyResponse(amount, 0D, ResponseType.FAILURE, "economy is disabled");
    }
    // Worked cases: 0.4 converts to 0 and -3 to -1, and both are rejected here with the player's
    // current balance; 100.5 proceeds as 101 units.
    final long units = VaultAmounts.toUnits(amount);
    if (units <= 0) {
      return new EconomyResponse(amount, getBalance(player), ResponseType.FAILURE,
          "amount must be a whole number of at least 1");
    }
    final UUID uuid = player.getUniqueId();
    // The response reports units, the whole amount actually moved, so a 2.5 request shows 3.0. An
    // empty support result is answered as a FAILURE with balance 0.
    return (deposit ? support.deposit(uuid, currency.get(), units)
        : support.withdraw(uuid, currency.get(), units))
        .map(result -> new EconomyResponse(
            units,
            result.newBalance(),
            result.success() ? ResponseType.SUCCESS : ResponseType.FAILURE,
            VaultSupport.failureMessage(result)))
        .orElseGet(() -> new EconomyResponse(units, 0D, ResponseType.FAILURE, "transaction timed out"));
  }

  private String currencyName() {
    return support.currency(null).map(support::currencyName).orElse("");
  }

  /**
   * The server's CACHED player record, never a lookup: {@code Bukkit.getOfflinePlayer(String)} may
   * resolve through a blocking profile request, so an uncached name fails fast instead.
   */
  private Optional<OfflinePlayer> player(final String name) {
    // A null name never reaches Bukkit, and map turns the null returned for an uncached name into
    // an empty Optional.
    return Optional.ofNullable(name).map(Bukkit::getOfflinePlayerIfCached);
  }

  private static EconomyResponse unknownPlayer(final double amount) {
    return new EconomyResponse(amount, 0D, ResponseType.FAILURE, "unknown player");
  }

  private static EconomyResponse noBanks() {
    // NOT_IMPLEMENTED rather than FAILURE marks banks as unsupported, not as a refused operation.
    return new EconomyResponse(0D, 0D, ResponseType.NOT_IMPLEMENTED, "TORVAREN has no banks");
  }
}
