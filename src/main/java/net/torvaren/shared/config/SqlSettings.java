/*
 * Holds the SQL connection settings together with the SQLite file path, and rejects nulls and
 * out-of-range values as soon as an instance is built. A missing string causes a
 * NullPointerException, which ConfigLoader.load does not wrap. A bad port, pool size or SQLite
 * path causes an IllegalArgumentException, which it does wrap.
 */
package net.torvaren.shared.config;

import java.util.Map;
import java.util.Objects;

/**
 * Connection settings for the database backed storage.
 */
public record SqlSettings(String host, int port, String database, String username,
                          String password, int poolSize, Map<String, String> properties,
                          String sqliteFile) {

    /**
     * Port 3306, pool size 8, an empty password and no driver properties.
     */
    public static final SqlSettings DEFAULT =
            new SqlSettings("localhost", 3306, "torvaren", "torvaren", "", 8, Map.of(),
                    "torvaren.db");

    public SqlSettings {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(database, "database");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(password, "password");
        Objects.requireNonNull(sqliteFile, "sqliteFile");
        // Copies the map so later changes to the caller's map have no effect. A null properties
        // map or a null entry throws NullPointerException.
        properties = Map.copyOf(properties);
        // Both ends are inclusive: 1 and 65535 pass, while 0 and 65536 fail.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("storage.mysql.port must be between 1 and 65535");
        }
        if (poolSize < 1) {
            throw new IllegalArgumentException("storage.mysql.pool-size must be at least 1");
        }
        // isBlank also rejects whitespace-only values such as "   ".
        if (sqliteFile.isBlank()) {
            throw new IllegalArgumentException("storage.sqlite.file must not be empty");
        }
    }
}
