/*
 * Holds the SQL fragments that differ between MySQL and SQLite, namely table options, column types
 * and a row-lock clause, and builds an upsert statement in each dialect's syntax.
 */
package net.torvaren.shared.storage;

/** As diferenças entre MySQL e SQLite que de fato mudam o SQL. */
enum SqlDialect {

    /**
     * MySQL gets InnoDB with utf8mb4, a bounded binary id column and a FOR UPDATE suffix for
     * locking reads inside transactions.
     */
    MYSQL(" ENGINE=InnoDB DEFAULT CHARSET=utf8mb4", "VARBINARY(512)", "MEDIUMTEXT", " FOR UPDATE"),
    // O SQLite não entende SELECT ... FOR UPDATE: a transação já cobre.
    SQLITE("", "BLOB", "TEXT", "");

    private final String tableOptions;

    private final String binaryType;
    private final String largeTextType;
    private final String lockClause;

    SqlDialect(String tableOptions, String binaryType, String largeTextType, String lockClause) {
        this.tableOptions = tableOptions;
        this.binaryType = binaryType;
        this.largeTextType = largeTextType;
        this.lockClause = lockClause;
    }

    String tableOptions() {
        return tableOptions;
    }

    String binaryType() {
        return binaryType;
    }

    String largeTextType() {
        return largeTextType;
    }

    String lockClause() {
        return lockClause;
    }

    /**
     * Insere ou atualiza a linha da chave, e o {@code ?} final recebe o mesmo valor que a
     * coluna ganha na inserção.
     */
    String upsert(String table, String valueColumn, String... keyColumns) {
        // Worked example: upsert("torvaren_documents", "body", "collection", "id") gives INSERT
        // INTO torvaren_documents (collection, id, body) VALUES (?, ?, ?) plus the conflict
        // clause ending in body = ?, so callers bind four parameters.
        String keys = String.join(", ", keyColumns);
        String insert = "INSERT INTO " + table + " (" + keys + ", " + valueColumn + ") VALUES ("
                + "?, ".repeat(keyColumns.length) + "?)";
        return switch (this) {
            case MYSQL -> insert + " ON DUPLICATE KEY UPDATE " + valueColumn + " = ?";
            // ON CONFLICT needs the key columns to form a unique or primary key on the table.
            case SQLITE -> insert + " ON CONFLICT (" + keys + ") DO UPDATE SET " + valueColumn + " = ?";
        };
    }
}
