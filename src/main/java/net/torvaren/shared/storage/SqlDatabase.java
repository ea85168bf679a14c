/*
 * Opens a relational database through a HikariCP pool: MySQL or MariaDB through MariaDB
 * Connector/J with the configured pool size and driver properties, or an SQLite file through
 * sqlite-jdbc with a single connection, so SQLite's writers never contend. execute lends a
 * connection to a piece of work; transaction also turns auto-commit off and commits, or rolls back
 * when the work fails. Every SQL failure surfaces as a StorageException.
 */
package net.torvaren.shared.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import net.torvaren.shared.config.SqlSettings;

/** A pooled database together with its dialect. */
public final class SqlDatabase {

    /** Work done with a borrowed connection. */
    @FunctionalInterface
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private final SqlDialect dialect;
    private final HikariDataSource pool;

    private SqlDatabase(SqlDialect dialect, HikariConfig config) {
        this.dialect = dialect;
        try {
            this.pool = new HikariDataSource(config);
        } catch (RuntimeException e) {
            throw new StorageException("Could not open " + config.getJdbcUrl(), e);
        }
    }

    public static SqlDatabase mysql(SqlSettings settings) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("torvaren-mysql");
        config.setDriverClassName("org.mariadb.jdbc.Driver");
        config.setJdbcUrl("jdbc:mariadb://" + settings.host() + ":" + settings.port() + "/" + settings.database());
        config.setUsername(settings.username());
        config.setPassword(settings.password());
        config.setMaximumPoolSize(settings.poolSize());
        settings.properties().forEach(config::addDataSourceProperty);
        return new SqlDatabase(SqlDialect.MYSQL, config);
    }

    public static SqlDatabase sqlite(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new StorageException("Could not create the folder of " + file, e);
        }
        HikariConfig config = new HikariConfig();
        config.setPoolName("torvaren-sqlite");
        config.setDriverClassName("org.sqlite.JDBC");
        config.setJdbcUrl("jdbc:sqlite:" + file.toAbsolutePath());
        config.setMaximumPoolSize(1);
        return new SqlDatabase(SqlDialect.SQLITE, config);
    }

    SqlDialect dialect() {
        return dialect;
    }

    public <T> T execute(Work<T> work) {
        try (Connection connection = pool.getConnection()) {
            return work.run(connection);
        } catch (SQLException e) {
            throw new StorageException("Database operation failed", e);
        }
    }

    public <T> T transaction(Work<T> work) {
        return execute(connection -> {
            connection.setAutoCommit(false);
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        });
    }

    public void close() {
        pool.close();
    }
}
