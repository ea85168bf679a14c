/*
 * Persists player profiles in two tables: one profile row per player, and one balance row per
 * player and currency. The row-locking clause and the upsert syntax come from the database's
 * dialect. The constructor prepares those dialect-specific statements and creates both tables, so
 * it must run before any other method is used. Reads join the two tables and fold the joined rows
 * back into one profile. Profile writes and every balance change run in a transaction that first
 * locks the profile row; that lock also checks existence, choosing insert or update, or refusing a
 * balance change for an unknown player.
 */
package net.torvaren.shared.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.profile.PlayerProfile;

/**
 * Relational {@link ProfileRepository}: a profile is one row plus one row per
 * currency, loaded together.
 *
 * <p>Money is the critical path. An increment locks the player's profile row
 * inside the transaction before touching the balance, so concurrent spends
 * can neither be lost nor double-counted.
 */
public final class SqlProfileRepository implements ProfileRepository {

    /**
     * Gson needs this captured generic type to deserialize the settings JSON back into a
     * String-to-String map rather than a raw map.
     */
    private static final Type SETTINGS_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    /**
     * The LEFT JOIN yields one row per stored currency, or a single row with null currency and
     * balance columns when the player has none; readProfile relies on both shapes.
     */
    private static final String SELECT_PROFILE =
            "SELECT p.name, p.first_join, p.last_seen, p.locale, p.level, p.xp, p.settings,"
                    + " b.currency, b.balance"
                    + " FROM torvaren_profiles p LEFT JOIN torvaren_balances"
                    + " b ON b.uuid = p.uuid WHERE p.uuid = ?";

    /**
     * uuid is placed last here, matching the WHERE placeholder of UPDATE_PROFILE, so writeProfile
     * binds both statements with identical parameter indexes.
     */
    private static final String INSERT_PROFILE =
            "INSERT INTO torvaren_profiles"
                    + " (name, first_join, last_seen, locale, level, xp, settings, uuid)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String UPDATE_PROFILE =
            "UPDATE torvaren_profiles SET name = ?, first_join = ?, last_seen = ?,"
                    + " locale = ?, level = ?, xp = ?, settings = ? WHERE uuid = ?";

    private final SqlDatabase database;
    private final Gson gson = new Gson();

    /**
     * These three statements are built per instance because the lock clause and the upsert syntax
     * depend on the dialect.
     */
    private final String lockProfile;
    private final String lockBalance;
    private final String upsertBalance;

    public SqlProfileRepository(SqlDatabase database) {
        this.database = database;

        SqlDialect dialect = database.dialect();
        this.lockProfile = "SELECT uuid FROM torvaren_profiles WHERE uuid = ?"
                + dialect.lockClause();
        this.lockBalance = "SELECT balance FROM torvaren_balances"
                + " WHERE uuid = ? AND currency = ?" + dialect.lockClause();
        // writeBalance binds uuid, currency, then the balance twice, so the statement returned
        // here is expected to take its four placeholders in that order.
        this.upsertBalance = dialect.upsert(
            "torvaren_balances", "balance", "uuid", "currency");

        String profiles = "CREATE TABLE IF NOT EXISTS torvaren_profiles ("
                + "uuid CHAR(36) NOT NULL,"
                + " name VARCHAR(64) NOT NULL,"
                + " first_join BIGINT NOT NULL,"
                + " last_seen BIGINT NOT NULL,"
                + " locale VARCHAR(32) NOT NULL,"
                + " level INT NOT NULL,"
                + " xp BIGINT NOT NULL,"
                + " settings TEXT NOT NULL,"
                + " PRIMARY KEY (uuid)"
                + ")" + dialect.tableOptions();

        String balances = "CREATE TABLE IF NOT EXISTS torvaren_balances ("
                + "uuid CHAR(36) NOT NULL,"
                + " currency VARCHAR(32) NOT NULL,"
                + " balance BIGINT NOT NULL,"
                + " PRIMARY KEY (uuid, currency)"
                + ")" + dialect.tableOptions();

        // Both CREATE TABLE IF NOT EXISTS statements run at construction on one statement object;
        // a table that already exists is left as it is.
        database.execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute(profiles);
                statement.execute(balances);
            }
            return null;
        });
    }

    @Override
    public List<UUID> ids() {
        return database.execute(connection -> {
            List<UUID> ids = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT uuid FROM torvaren_profiles")) {
                while (rows.next()) {
                    // A stored uuid that is not a valid UUID string makes UUID.fromString throw
                    // and ends the listing.
                    ids.add(UUID.fromString(rows.getString(1)));
                }
            }
            return ids;
        });
    }

    @Override
    public Optional<PlayerProfile> find(UUID uuid) {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_PROFILE)) {
                statement.setString(1, uuid.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    return readProfile(uuid, rows);
                }
            }
        });
    }

    @Override
    public void save(PlayerProfile profile) {
        String uuid = profile.getUuid().toString();
        // Settings are copied into a HashMap and stored as a single JSON text column; readProfile
        // parses it back with SETTINGS_TYPE.
        String settings = gson.toJson(new HashMap<>(profile.getSettings()));
        Map<Currency, Long> balances = profile.balances();

        database.transaction(connection -> {
            // The lock query both locks an existing row and reports whether it exists, so the
            // choice between update and insert is made inside the same transaction.
            if (lockProfile(connection, uuid)) {
                // An existing profile keeps its stored balances; they change only through the currency methods.
                writeProfile(connection, UPDATE_PROFILE, uuid, profile, settings);
                return null;
            }
            // Only a newly inserted profile gets its in-memory balances written, one upsert per
            // currency.
            writeProfile(connection, SqlProfileRepository.INSERT_PROFILE, uuid, profile, settings);
            for (Map.Entry<Currency, Long> balance : balances.entrySet()) {
                writeBalance(connection, uuid, balance.getKey(), balance.getValue());
            }
            return null;
        });
    }

    @Override
    public EconomyResult incrementCurrency(UUID uuid, Currency currency, long delta, boolean allowNegative) {
        String id = uuid.toString();
        return database.transaction(connection -> {
            // Locking the profile row first serializes concurrent changes for the same player;
            // with no profile row the change is refused and reported with a balance of zero.
            if (!lockProfile(connection, id)) {
                return EconomyResult.failure(EconomyResult.FailureReason.PROFILE_NOT_LOADED, 0L);
            }

            // A currency without a balance row counts as 0, so the first increment creates the row
            // through the upsert.
            long current = lockBalance(connection, id, currency);
            long updated = saturatedAdd(current, delta);

            // With allowNegative false, a balance of 30 and a delta of -50 gives -20, so nothing
            // is written and the failure carries the unchanged 30.
            if (!allowNegative && updated < 0L) {
                return EconomyResult.failure(EconomyResult.FailureReason.INSUFFICIENT_FUNDS, current);
            }

            writeBalance(connection, id, currency, updated);
            return EconomyResult.success(updated);
        });
    }

    @Override
    public EconomyResult setCurrency(UUID uuid, Currency currency, long value) {
        String id = uuid.toString();
        return database.transaction(connection -> {
            if (!lockProfile(connection, id)) {
                return EconomyResult.failure(EconomyResult.FailureReason.PROFILE_NOT_LOADED, 0L);
            }
            // The value is stored as given with no range check; only a missing profile is refused.
            writeBalance(connection, id, currency, value);
            return EconomyResult.success(value);
        });
    }

    /**
     * Clamps instead of wrapping: Math.addExact throws on overflow and the sign of delta picks the
     * bound, so 5 below Long.MAX_VALUE plus 10 yields Long.MAX_VALUE, and Long.MIN_VALUE plus -1
     * stays Long.MIN_VALUE.
     */
    static long saturatedAdd(long current, long delta) {
        try {
            return Math.addExact(current, delta);
        } catch (ArithmeticException overflow) {
            return delta > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }

    /** Locks the profile row and reports whether it exists. */
    private boolean lockProfile(Connection connection, String uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(lockProfile)) {
            statement.setString(1, uuid);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Reads the balance with the dialect's lock clause appended, like the profile lock, so the
     * read and the later write happen in one locked step; a missing row reads as 0.
     */
    private long lockBalance(Connection connection, String uuid, Currency currency) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(lockBalance)) {
            statement.setString(1, uuid);
            statement.setString(2, currency.id());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getLong(1) : 0L;
            }
        }
    }

    private void writeBalance(Connection connection, String uuid, Currency currency, long balance)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertBalance)) {
            statement.setString(1, uuid);
            statement.setString(2, currency.id());
            statement.setLong(3, balance);
            statement.setLong(4, balance);
            statement.executeUpdate();
        }
    }

    /**
     * Serves both insert and update, since both SQL strings list the same seven columns in the
     * same order with uuid eighth; instants are stored as epoch milliseconds.
     */
    private static void writeProfile(Connection connection, String sql, String uuid,
                                     PlayerProfile profile, String settings) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, profile.getName());
            statement.setLong(2, profile.getFirstJoin().toEpochMilli());
            statement.setLong(3, profile.getLastSeen().toEpochMilli());
            statement.setString(4, profile.getLocale());
            statement.setInt(5, profile.getLevel());
            statement.setLong(6, profile.getXp());
            statement.setString(7, settings);
            statement.setString(8, uuid);
            statement.executeUpdate();
        }
    }

    private Optional<PlayerProfile> readProfile(UUID uuid, ResultSet rows) throws SQLException {
        // An empty result means no profile row matched, because the LEFT JOIN returns at least one
        // row for every existing profile.
        if (!rows.next()) {
            return Optional.empty();
        }

        String name = rows.getString(1);
        Instant firstJoin = Instant.ofEpochMilli(rows.getLong(2));
        Instant lastSeen = Instant.ofEpochMilli(rows.getLong(3));
        String locale = rows.getString(4);
        int level = rows.getInt(5);
        long xp = rows.getLong(6);
        Map<String, String> settings = gson.fromJson(rows.getString(7), SETTINGS_TYPE);

        Map<Currency, Long> balances = new HashMap<>();
        // A do-while is needed because rows.next() above has already moved onto the first row;
        // each joined row adds one currency, and a null currency marks the single row of a profile
        // without balances.
        do {
            String currency = rows.getString(8);
            if (currency != null) {
                balances.put(Currency.of(currency), rows.getLong(9));
            }
        } while (rows.next());

        // If the stored settings text parses to JSON null, an empty mutable map is substituted.
        return Optional.of(new PlayerProfile(uuid, name, firstJoin, lastSeen, locale,
                balances, level, xp,
                settings == null ? new HashMap<>() : settings));
    }
}
