/*
 * Turns config.yml into a validated CoreConfig. load creates the parent directory, reads the file
 * or starts from an empty tree, and fills every missing key with its default through fillDefaults.
 * It saves only when something was added and then builds the record through read. The same default
 * constants feed both the values written to disk and the fallbacks in read, so a file and its
 * defaults cannot disagree. Validation errors thrown by the records surface as
 * IllegalStateException naming the file, and I/O and Configurate errors surface as
 * UncheckedIOException.
 */
package net.torvaren.shared.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.torvaren.api.TorvarenSystems;
import net.torvaren.api.brand.Branding;
import net.torvaren.api.economy.Currency;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Loads the shared core configuration from YAML.
 *
 * <p>Every key that is missing on disk is written back with its default. A {@code config.yml}
 * that is already full produces no write at all.</p>
 */
public final class ConfigLoader {

    /**
     * Static utility; never instantiated.
     */
    private ConfigLoader() {
        throw new AssertionError();
    }

    /**
     * Loads config, filling it with defaults for any key it does not contain.
     *
     * <p>{@code extraModules} are the entries of the {@code modules:} section that get a
     * default of {@code true} when missing.</p>
     *
     * @throws IllegalStateException if the file contains invalid values
     */
    public static CoreConfig load(Path file, Collection<String> extraModules) {
        try {
            // toAbsolutePath gives a bare name like "config.yml" the working directory as its
            // parent. getParent is null only for a filesystem root.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            YamlConfigurationLoader loader = loaderFor(file);
            // A missing file starts as an empty node. Every key then counts as absent, so the
            // first run writes a complete file.
            CommentedConfigurationNode root = Files.exists(file)
                    ? loader.load()
                    : loader.createNode();

            // Saving only when a default was added means a file that is already complete is never
            // written.
            boolean changed = fillDefaults(root, extraModules);
            if (changed) {
                loader.save(root);
            }
            // read runs on the tree after defaults are filled, so it sees the same values that
            // were just saved.
            return read(root);
        } catch (IOException e) {
            // SerializationException from fillDefaults and read is a Configurate IOException, so
            // conversion failures also end up here.
            throw new UncheckedIOException(e);
        } catch (IllegalArgumentException e) {
            // Catches validation failures from storageMode, SqlSettings and CoreConfig. The
            // message then reads, for example, "Invalid config.yml: storage.mysql.pool-size must
            // be at least 1".
            throw new IllegalStateException("Invalid " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Maps the filled tree onto CoreConfig. Each getString/getInt/getBoolean fallback applies only
     * when that node has no value.
     */
    private static CoreConfig read(ConfigurationNode root) throws SerializationException {
        Branding defaults = Branding.DEFAULT;
        // Each branding field falls back to Branding.DEFAULT on its own, so a single missing
        // colour does not reset the rest.
        Branding branding = new Branding(
                root.node("branding", "name").getString(defaults.name()),
                root.node("branding", "primary-color").getString(defaults.primaryColor()),
                root.node("branding", "accent-color").getString(defaults.accentColor()),
                root.node("branding", "prefix").getString(defaults.prefix()),
                root.node("branding", "success-prefix").getString(defaults.successPrefix()),
                root.node("branding", "error-prefix").getString(defaults.errorPrefix()));

        // Keeps the file order and drops repeats by equals, so [coins, gems, coins] becomes
        // [coins, gems]. An absent list falls back to DEFAULT_CURRENCIES.
        List<Currency> currencies = new ArrayList<>();
        for (String id : root.node("economy", "currencies").getList(String.class, DEFAULT_CURRENCIES)) {
            Currency currency = Currency.of(id);
            if (!currencies.contains(currency)) {
                currencies.add(currency);
            }
        }
        // Without an economy.primary value, the first listed currency becomes primary: a list of
        // [gems] yields gems. The COINS fallback for an empty list never survives, because
        // CoreConfig rejects an empty list.
        Currency primary = Currency.of(root.node("economy", "primary")
                .getString(currencies.isEmpty() ? Currency.COINS.id() : currencies.getFirst().id()));

        // Every child of modules is kept, including keys no caller asked for. A missing or
        // non-boolean value reads as true. The LinkedHashMap order is lost when CoreConfig copies
        // the map.
        Map<String, Boolean> modules = new LinkedHashMap<>();
        root.node("modules").childrenMap().forEach((key, node) ->
                modules.put(key.toString(), node.getBoolean(true)));

        // Same rules as modules, applied to the systems section.
        Map<String, Boolean> systems = new LinkedHashMap<>();
        root.node("systems").childrenMap().forEach((key, node) ->
                systems.put(key.toString(), node.getBoolean(true)));

        // The arguments are positional and must stay in the order of CoreConfig's record
        // components.
        return new CoreConfig(
                root.node("server-id").getString(DEFAULT_SERVER_ID),
                storageMode(root.node("storage", "mode").getString(CoreConfig.StorageMode.LOCAL.name())),
                root.node("storage", "mongo", "uri").getString(DEFAULT_MONGO_URI),
                root.node("storage", "mongo", "database").getString(DEFAULT_MONGO_DATABASE),
                root.node("redis", "enabled").getBoolean(false),
                root.node("redis", "host").getString(DEFAULT_REDIS_HOST),
                root.node("redis", "port").getInt(DEFAULT_REDIS_PORT),
                root.node("redis", "password").getString(""),
                root.node("locale", "default").getString(DEFAULT_LOCALE),
                branding,
                currencies,
                primary,
                modules,
                systems,
                root.node("compatibility", "auto-detect").getBoolean(true),
                readSql(root.node("storage")));
    }

    /**
     * These defaults are shared by fillDefaults, which writes them, and read, which falls back to
     * them.
     */
    private static final String DEFAULT_SERVER_ID = "unknown";
    private static final String DEFAULT_MONGO_URI = "mongodb://localhost:27017";
    private static final String DEFAULT_MONGO_DATABASE = "torvaren";
    private static final String DEFAULT_REDIS_HOST = "localhost";
    private static final int DEFAULT_REDIS_PORT = 6379;
    private static final String DEFAULT_LOCALE = "en";
    /**
     * Accepted in addition to the enum names, although no MARIADB constant exists.
     */
    private static final String MARIADB_ALIAS = "MARIADB";
    /**
     * The first entry also serves as the default for economy.primary in fillDefaults when the
     * file lists no currency.
     */
    private static final List<String> DEFAULT_CURRENCIES =
            List.of(Currency.COINS.id(), Currency.GEMS.id());

    /**
     * Trimming and upper-casing with Locale.ROOT makes " sqlite " parse as SQLITE even under a
     * Turkish default locale, where "i" would otherwise upper-case to a dotted I.
     */
    private static CoreConfig.StorageMode storageMode(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (normalized.equals(MARIADB_ALIAS)) {
            // MariaDB is handled as MySQL.
            return CoreConfig.StorageMode.MYSQL;
        }
        try {
            return CoreConfig.StorageMode.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            // The original, unnormalised value goes into the message, and load later prefixes it
            // with the file name.
            throw new IllegalArgumentException("storage.mode must be LOCAL, MONGO, MYSQL, MARIADB or SQLITE, not '"
                    + value + "'", e);
        }
    }

    /**
     * Reads storage.mysql and storage.sqlite into SqlSettings, falling back to SqlSettings.DEFAULT
     * for each field. Children of properties with a null string value are skipped rather than
     * stored.
     */
    private static SqlSettings readSql(ConfigurationNode storage) {
        SqlSettings defaults = SqlSettings.DEFAULT;
        ConfigurationNode mysql = storage.node("mysql");
        Map<String, String> properties = new LinkedHashMap<>();
        mysql.node("properties").childrenMap().forEach((key, node) -> {
            String value = node.getString();
            if (value != null) {
                properties.put(key.toString(), value);
            }
        });
        // The SqlSettings constructor checks the port range, pool size and SQLite path. A failure
        // propagates to load as IllegalArgumentException.
        return new SqlSettings(
                mysql.node("host").getString(defaults.host()),
                mysql.node("port").getInt(defaults.port()),
                mysql.node("database").getString(defaults.database()),
                mysql.node("username").getString(defaults.username()),
                mysql.node("password").getString(defaults.password()),
                mysql.node("pool-size").getInt(defaults.poolSize()),
                properties,
                storage.node("sqlite", "file").getString(defaults.sqliteFile()));
    }

    /** Sets every missing default, returning whether anything changed. */
    private static boolean fillDefaults(ConfigurationNode root, Collection<String> extraModules)
            throws SerializationException {
        // Only absent nodes are written. Values a user has changed, including false, are never
        // touched.
        Branding b = Branding.DEFAULT;
        boolean changed = false;
        // The non-short-circuit |= makes every setIfAbsent run. With || the first true result
        // would skip all the remaining defaults.
        changed |= setIfAbsent(root.node("server-id"), DEFAULT_SERVER_ID);
        changed |= setIfAbsent(root.node("storage", "mode"), CoreConfig.StorageMode.LOCAL.name());
        changed |= setIfAbsent(root.node("storage", "mongo", "uri"), DEFAULT_MONGO_URI);
        changed |= setIfAbsent(root.node("storage", "mongo", "database"), DEFAULT_MONGO_DATABASE);

        SqlSettings sql = SqlSettings.DEFAULT;
        changed |= setIfAbsent(root.node("storage", "mysql", "host"), sql.host());
        changed |= setIfAbsent(root.node("storage", "mysql", "port"), sql.port());
        changed |= setIfAbsent(root.node("storage", "mysql", "database"), sql.database());
        changed |= setIfAbsent(root.node("storage", "mysql", "username"), sql.username());
        changed |= setIfAbsent(root.node("storage", "mysql", "password"), sql.password());
        changed |= setIfAbsent(root.node("storage", "mysql", "pool-size"), sql.poolSize());
        // An absent properties node is written as an empty map, giving users a visible section to
        // add driver options to.
        changed |= setIfAbsent(root.node("storage", "mysql", "properties"), sql.properties());
        changed |= setIfAbsent(root.node("storage", "sqlite", "file"), sql.sqliteFile());
        changed |= setIfAbsent(root.node("redis", "enabled"), false);
        changed |= setIfAbsent(root.node("redis", "host"), DEFAULT_REDIS_HOST);
        changed |= setIfAbsent(root.node("redis", "port"), DEFAULT_REDIS_PORT);
        changed |= setIfAbsent(root.node("redis", "password"), "");
        changed |= setIfAbsent(root.node("locale", "default"), DEFAULT_LOCALE);
        changed |= setIfAbsent(root.node("branding", "name"), b.name());
        changed |= setIfAbsent(root.node("branding", "primary-color"), b.primaryColor());
        changed |= setIfAbsent(root.node("branding", "accent-color"), b.accentColor());
        changed |= setIfAbsent(root.node("branding", "prefix"), b.prefix());
        changed |= setIfAbsent(root.node("branding", "success-prefix"), b.successPrefix());
        changed |= setIfAbsent(root.node("branding", "error-prefix"), b.errorPrefix());
        // The list goes through setList with the element type instead of setIfAbsent. An existing
        // list, even an empty one, is left as it is.
        if (root.node("economy", "currencies").virtual()) {
            root.node("economy", "currencies").setList(String.class, DEFAULT_CURRENCIES);
            changed = true;
        }
        // Filled from the first entry of the currency list in the file, matching read.
        List<String> listed = root.node("economy", "currencies").getList(String.class, DEFAULT_CURRENCIES);
        changed |= setIfAbsent(root.node("economy", "primary"),
                listed.isEmpty() ? DEFAULT_CURRENCIES.getFirst() : Currency.of(listed.getFirst()).id());
        changed |= setIfAbsent(root.node("compatibility", "auto-detect"), true);

        // Every known system gets an explicit true, so the file lists each one that can be
        // switched off.
        for (String system : TorvarenSystems.ALL) {
            changed |= setIfAbsent(root.node("systems", system), true);
        }
        // Only the module names the caller passes are added. Module keys already in the file stay
        // as written.
        for (String module : extraModules) {
            changed |= setIfAbsent(root.node("modules", module), true);
        }
        return changed;
    }

    /**
     * A virtual node does not exist in the tree yet. Only then is the value set, and true reports
     * that the file needs saving.
     */
    private static boolean setIfAbsent(ConfigurationNode node, Object value) throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }

    /**
     * Block style with two-space indentation, the same loader settings PlatformSettings uses.
     */
    private static YamlConfigurationLoader loaderFor(Path file) {
        return YamlConfigurationLoader.builder()
                .path(file)
                .nodeStyle(NodeStyle.BLOCK)
                .indent(2)
                .build();
    }
}
