/*
 * Stand-in for Vault 2's net.milkbowl.vault2.economy.Economy: the UUID-keyed, multi-currency
 * economy service interface an economy plugin registers in the services manager. Only the methods
 * TorvarenCore implements.
 */
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface Economy {

    boolean isEnabled();

    String getName();

    boolean hasSharedAccountSupport();

    boolean hasMultiCurrencySupport();

    int fractionalDigits(String pluginName);

    /** @deprecated use {@link #format(String, BigDecimal)} */
    @Deprecated
    String format(BigDecimal amount);

    String format(String pluginName, BigDecimal amount);

    String format(BigDecimal amount, String currency);

    String format(String pluginName, BigDecimal amount, String currency);

    boolean hasCurrency(String currency);

    String getDefaultCurrency(String pluginName);

    String defaultCurrencyNamePlural(String pluginName);

    String defaultCurrencyNameSingular(String pluginName);

    Collection<String> currencies();

    boolean createAccount(UUID accountId, String name);

    boolean createAccount(UUID accountId, String name, boolean player);

    boolean createAccount(UUID accountId, String name, String worldName);

    boolean createAccount(UUID accountId, String name, String worldName, boolean player);

    Map<UUID, String> getUUIDNameMap();

    Optional<String> getAccountName(UUID accountId);

    boolean hasAccount(UUID accountId);

    boolean hasAccount(UUID accountId, String worldName);

    boolean renameAccount(UUID accountId, String name);

    boolean renameAccount(String plugin, UUID accountId, String name);

    boolean deleteAccount(String plugin, UUID accountId);

    boolean accountSupportsCurrency(String plugin, UUID accountId, String currency);

    boolean accountSupportsCurrency(String plugin, UUID accountId, String currency, String world);

    BigDecimal getBalance(String pluginName, UUID accountId);

    BigDecimal getBalance(String pluginName, UUID accountId, String world);

    BigDecimal getBalance(String pluginName, UUID accountId, String world, String currency);

    boolean has(String pluginName, UUID accountId, BigDecimal amount);

    boolean has(String pluginName, UUID accountId, String worldName, BigDecimal amount);

    boolean has(String pluginName, UUID accountId, String worldName, String currency, BigDecimal amount);

    EconomyResponse set(String pluginName, UUID accountId, BigDecimal amount);

    EconomyResponse set(String pluginName, UUID accountId, String worldName, BigDecimal amount);

    EconomyResponse set(String pluginName, UUID accountId, String worldName, String currency, BigDecimal amount);

    EconomyResponse canWithdraw(String pluginName, UUID accountId, BigDecimal amount);

    EconomyResponse canWithdraw(String pluginName, UUID accountId, String worldName, BigDecimal amount);

    EconomyResponse canWithdraw(String pluginName, UUID accountId, String worldName, String currency, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountId, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountId, String worldName, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountId, String worldName, String currency, BigDecimal amount);

    EconomyResponse canDeposit(String pluginName, UUID accountId, BigDecimal amount);

    EconomyResponse canDeposit(String pluginName, UUID accountId, String worldName, BigDecimal amount);

    EconomyResponse canDeposit(String pluginName, UUID accountId, String worldName, String currency, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountId, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountId, String worldName, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountId, String worldName, String currency, BigDecimal amount);

    boolean createSharedAccount(String pluginName, UUID accountId, String name, UUID owner);

    List<String> accountsAccessTo(String pluginName, UUID accountId, AccountPermission... permissions);

    List<UUID> accountsWithAccessTo(String pluginName, UUID accountId, AccountPermission... permissions);

    boolean isAccountOwner(String pluginName, UUID accountId, UUID uuid);

    boolean setOwner(String pluginName, UUID accountId, UUID uuid);

    boolean isAccountMember(String pluginName, UUID accountId, UUID uuid);

    boolean addAccountMember(String pluginName, UUID accountId, UUID uuid);

    boolean addAccountMember(String pluginName, UUID accountId, UUID uuid, AccountPermission... initialPermissions);

    boolean removeAccountMember(String pluginName, UUID accountId, UUID uuid);

    boolean hasAccountPermission(String pluginName, UUID accountId, UUID uuid, AccountPermission permission);

    boolean updateAccountPermission(String pluginName, UUID accountId, UUID uuid, AccountPermission permission, boolean value);
}
