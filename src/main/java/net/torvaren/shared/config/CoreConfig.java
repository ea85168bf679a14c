/*
 * An immutable snapshot of the core configuration. The compact constructor copies its collections
 * and enforces the currency rules, so every instance, including copies from withStorageMode, is
 * validated. Module and system lookups treat a missing key as enabled.
 */
package net.torvaren.shared.config;

import java.util.List;
import java.util.Map;

import net.torvaren.api.brand.Branding;
import net.torvaren.api.economy.Currency;

/**
 * The shared core configuration.
 */
public record CoreConfig(
        String serverId,
        StorageMode storageMode,
        String mongoUri,
        String mongoDatabase,
        boolean redisEnabled,
        String redisHost,
        int redisPort,
        String redisPassword,
        String defaultLocale,
        Branding branding,
        List<Currency> currencies,
        Currency primaryCurrency,
        Map<String, Boolean> modules,
        Map<String, Boolean> systems,
        boolean autoDetectConflicts,
        SqlSettings sql) {

    /**
     * The collections are copied before the checks, so validation runs on the stored values and
     * later changes to the caller's lists or maps have no effect. The copies reject null elements,
     * keys and values with NullPointerException, and they drop any insertion order.
     */
    public CoreConfig {
        currencies = List.copyOf(currencies);
        modules = Map.copyOf(modules);
        systems = Map.copyOf(systems);
        // ConfigLoader wraps this exception into an IllegalStateException that names the file.
        if (currencies.isEmpty()) {
            throw new IllegalArgumentException("economy.currencies must declare at least one currency");
        }
        // Membership uses Currency equality. A primary of gems with currencies [coins] fails here.
        if (!currencies.contains(primaryCurrency)) {
            throw new IllegalArgumentException(
                    "economy.primary '" + primaryCurrency.id() + "' is not listed in economy.currencies");
        }
    }

    /** The storage backend data is persisted with. */
    public enum StorageMode { LOCAL, MONGO, MYSQL, SQLITE }

    /** A copy using another storage mode. */
    public CoreConfig withStorageMode(StorageMode mode) {
        // All values except the storage mode are carried over, and they pass through the same
        // validation again.
        return new CoreConfig(serverId, mode, mongoUri, mongoDatabase, redisEnabled, redisHost,
                redisPort, redisPassword, defaultLocale, branding, currencies, primaryCurrency,
                modules, systems, autoDetectConflicts, sql);
    }

    /** Whether the named module is enabled, defaulting to enabled for unknown keys. */
    public boolean moduleEnabled(String module) {
        // A module absent from the map, for example one no plugin registered, counts as enabled.
        return modules.getOrDefault(module, true);
    }

    /** Whether the named system is enabled, defaulting to enabled for unknown keys. */
    public boolean systemEnabled(String system) {
        // Same rule as moduleEnabled, for system keys.
        return systems.getOrDefault(system, true);
    }
}
