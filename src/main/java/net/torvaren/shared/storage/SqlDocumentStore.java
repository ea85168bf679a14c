/*
 * Keeps every collection's JSON documents in one torvaren_documents table whose primary key is
 * (collection, id), with ids stored as UTF-8 bytes and bodies as large text. The constructor
 * creates the table in the database's dialect. Each operation validates the collection and id
 * through DocumentKeys, then runs one statement, or for update a locked read and a write inside
 * one transaction. findBy narrows rows with a LIKE prefilter when it can and then applies the JSON
 * store's match predicate to the candidates. close leaves the shared database open for whoever
 * opened it.
 */
package net.torvaren.shared.storage;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Documentos em MySQL ou SQLite, em uma tabela só.
 *
 * <p>O id da linha é o id validado pela {@link DocumentKeys}, gravado em bytes UTF-8.
 */
public final class SqlDocumentStore implements DocumentStore {

    /**
     * Only values made of these characters use the LIKE prefilter; of the characters escapeLike
     * handles, only the underscore can appear in them.
     */
    static final Pattern PREFILTERABLE = Pattern.compile("[A-Za-z0-9._:-]+");

    private static final String FIND = "SELECT body FROM torvaren_documents WHERE collection = ? AND id = ?";
    private static final String FIND_ALL = "SELECT body FROM torvaren_documents WHERE collection = ? ORDER BY id";
    private static final String ENTRIES = "SELECT id, body FROM torvaren_documents WHERE collection = ? ORDER BY id";
    /**
     * ESCAPE '!' pairs with escapeLike, which marks a literal %, _ or ! with a leading !.
     */
    private static final String FIND_CONTAINING = "SELECT body FROM torvaren_documents WHERE collection = ? AND body LIKE ? ESCAPE '!' ORDER BY id";
    private static final String DELETE = "DELETE FROM torvaren_documents WHERE collection = ? AND id = ?";
    private static final String COLLECTIONS = "SELECT DISTINCT collection FROM torvaren_documents";
    private static final String INSERT = "INSERT INTO torvaren_documents (collection, id, body) VALUES (?, ?, ?)";
    private static final String REPLACE = "UPDATE torvaren_documents SET body = ? WHERE collection = ? AND id = ?";

    private final SqlDatabase database;
    private final String upsert;
    private final String lock;

    public SqlDocumentStore(SqlDatabase database) {
        this.database = database;
        SqlDialect dialect = database.dialect();
        // Built once per store; the statement takes collection, id, body, and then body again for
        // the conflict update.
        this.upsert = dialect.upsert("torvaren_documents", "body", "collection", "id");
        // On MySQL the suffix makes this read take a row lock held until the transaction ends; on
        // SQLite the suffix is empty.
        this.lock = "SELECT body FROM torvaren_documents WHERE collection = ? AND id = ?"
                + dialect.lockClause();
        // IF NOT EXISTS makes constructing a store against an existing table leave it and its rows
        // untouched.
        String table = "CREATE TABLE IF NOT EXISTS torvaren_documents ("
                + "collection VARCHAR(64) NOT NULL, "
                + "id " + dialect.binaryType() + " NOT NULL, "
                + "body " + dialect.largeTextType() + " NOT NULL, "
                + "PRIMARY KEY (collection, id)"
                + ")" + dialect.tableOptions();
        database.execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute(table);
            }
            return null;
        });
    }

    @Override
    public void save(String collection, String id, String json) {
        DocumentKeys.collection(collection);
        // Validation runs before any connection is taken, so an invalid collection or id throws
        // without touching the database.
        byte[] key = key(id);
        Objects.requireNonNull(json, "json");
        database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsert)) {
                statement.setString(1, collection);
                statement.setBytes(2, key);
                statement.setString(3, json);
                // The fourth parameter is the body the conflict clause writes when the row already
                // exists.
                statement.setString(4, json);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public Optional<String> find(String collection, String id) {
        DocumentKeys.collection(collection);
        byte[] key = key(id);
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(FIND)) {
                statement.setString(1, collection);
                statement.setBytes(2, key);
                try (ResultSet rows = statement.executeQuery()) {
                    // The primary key allows at most one row, so only the first is read.
                    return rows.next() ? Optional.of(rows.getString(1)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public List<String> findAll(String collection) {
        // The name returned by DocumentKeys is what gets bound.
        return bodies(FIND_ALL, DocumentKeys.collection(collection), null);
    }

    @Override
    public Map<String, String> entries(String collection) {
        String name = DocumentKeys.collection(collection);
        return database.execute(connection -> {
            Map<String, String> entries = new LinkedHashMap<>();
            try (PreparedStatement statement = connection.prepareStatement(ENTRIES)) {
                statement.setString(1, name);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Ids are decoded from their UTF-8 bytes back into the strings save
                        // received; ORDER BY id orders by those bytes, and the LinkedHashMap keeps
                        // that order.
                        entries.put(new String(rows.getBytes(1), StandardCharsets.UTF_8), rows.getString(2));
                    }
                }
            }
            return entries;
        });
    }

    @Override
    public List<String> findBy(String collection, String field, String value) {
        DocumentKeys.collection(collection);
        if (field == null || value == null) {
            // A null field or value matches nothing, so no query runs.
            return List.of();
        }
        // O LIKE só reduz os candidatos: o predicado que decide é o mesmo do armazém em JSON.
        List<String> candidates = PREFILTERABLE.matcher(value).matches()
                ? bodies(FIND_CONTAINING, collection, "%" + escapeLike(value) + "%")
                : bodies(FIND_ALL, collection, null);
        // Example: value gold becomes LIKE %gold%, which fetches every body containing gold
        // anywhere, and only the bodies JsonFileDocumentStore.matches accepts for the field are
        // kept.
        return candidates.stream().filter(json -> JsonFileDocumentStore.matches(json, field, value)).toList();
    }

    @Override
    public boolean delete(String collection, String id) {
        DocumentKeys.collection(collection);
        byte[] key = key(id);
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(DELETE)) {
                statement.setString(1, collection);
                statement.setBytes(2, key);
                // True only when a row was actually removed.
                return statement.executeUpdate() > 0;
            }
        });
    }

    @Override
    public Optional<String> update(String collection, String id, UnaryOperator<String> change) {
        DocumentKeys.collection(collection);
        byte[] key = key(id);
        Objects.requireNonNull(change, "change");
        // Read, change and write share one transaction so no other writer can slip in between
        // reading and writing the row.
        return database.transaction(connection -> {
            // A trava na linha serializa a rotina inteira dentro da transação.
            String current;
            try (PreparedStatement statement = connection.prepareStatement(lock)) {
                statement.setString(1, collection);
                statement.setBytes(2, key);
                try (ResultSet rows = statement.executeQuery()) {
                    // An absent row reaches change as null.
                    current = rows.next() ? rows.getString(1) : null;
                }
            }
            String updated = change.apply(current);
            // A null or unchanged result writes nothing, so returning null for an existing
            // document keeps it instead of deleting it.
            if (updated != null && !updated.equals(current)) {
                // The locked read decides the statement: INSERT when no row existed, UPDATE
                // otherwise.
                if (current == null) {
                    try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
                        statement.setString(1, collection);
                        statement.setBytes(2, key);
                        statement.setString(3, updated);
                        statement.executeUpdate();
                    }
                } else {
                    try (PreparedStatement statement = connection.prepareStatement(REPLACE)) {
                        statement.setString(1, updated);
                        statement.setString(2, collection);
                        statement.setBytes(3, key);
                        statement.executeUpdate();
                    }
                }
                return Optional.of(updated);
            }
            // Reached when nothing was written: empty if the row was absent, otherwise the stored
            // body.
            return Optional.ofNullable(current);
        });
    }

    @Override
    public List<String> collections() {
        return database.execute(connection -> {
            List<String> names = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(COLLECTIONS);
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    names.add(rows.getString(1));
                }
            }
            // SELECT DISTINCT promises no order, so the names are sorted here in natural string
            // order.
            names.sort(null);
            return names;
        });
    }

    @Override
    public void close() {
        // O banco é fechado por quem o abriu.
    }

    /**
     * A null pattern means the statement has only the collection parameter, as FIND_ALL does;
     * otherwise the pattern fills the LIKE.
     */
    private List<String> bodies(String sql, String collection, String pattern) {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, collection);
                if (pattern != null) {
                    statement.setString(2, pattern);
                }
                try (ResultSet rows = statement.executeQuery()) {
                    List<String> bodies = new ArrayList<>();
                    while (rows.next()) {
                        bodies.add(rows.getString(1));
                    }
                    return bodies;
                }
            }
        });
    }

    private static byte[] key(String id) {
        // The id is validated first, then encoded as UTF-8 for the binary id column.
        return DocumentKeys.id(id).getBytes(StandardCharsets.UTF_8);
    }

    /** O {@code !} escapa a si mesmo primeiro, antes de virar escape dos outros. */
    private static String escapeLike(String value) {
        // Worked example: a_b becomes a!_b; replacing ! first keeps the ! added before % and _
        // from being doubled.
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }
}
