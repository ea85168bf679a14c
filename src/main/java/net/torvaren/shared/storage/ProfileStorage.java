/*
 * Pairs a ProfileRepository and a DocumentStore from the same backend with a closer for the
 * resource they share. create picks the backend from the configured storage mode, and close
 * releases the document store first and then the shared resource.
 */
package net.torvaren.shared.storage;

import java.nio.file.Path;

import net.torvaren.shared.config.CoreConfig;

/** Os armazéns de um backend só, donos do mesmo recurso sob o capô. */
public final class ProfileStorage implements AutoCloseable {

    private final ProfileRepository repository;
    private final DocumentStore documents;
    private final Runnable closer;

    /**
     * Package-private, so instances come only from create and the backend factories such as
     * MongoStorage.
     */
    ProfileStorage(ProfileRepository repository, DocumentStore documents, Runnable closer) {
        this.repository = repository;
        this.documents = documents;
        this.closer = closer;
    }

    /** Abre o armazenamento configurado. */
    public static ProfileStorage create(CoreConfig config, Path dataDirectory) {
        return switch (config.storageMode()) {
            // Local JSON files hold nothing to release, so the closer does nothing.
            case LOCAL -> new ProfileStorage(new JsonFileProfileRepository(dataDirectory),
                    new JsonFileDocumentStore(dataDirectory), () -> { });
            case MONGO -> mongo(config);
            case MYSQL -> sql(SqlDatabase.mysql(config.sql()));
            // The SQLite file name is resolved against the data directory.
            case SQLITE -> sql(SqlDatabase.sqlite(dataDirectory.resolve(config.sql().sqliteFile())));
        };
    }

    public ProfileRepository repository() {
        return repository;
    }

    public DocumentStore documents() {
        return documents;
    }

    @Override
    public void close() {
        // The finally runs the closer even when documents.close throws, so the shared client or
        // database is still released.
        try {
            documents.close();
        } finally {
            closer.run();
        }
    }

    private static ProfileStorage mongo(CoreConfig config) {
        return MongoStorage.open(config);
    }

    /**
     * Os dois repositórios dividem o banco. Se um deles não abre, o banco já aberto
     * é fechado em vez de vazar.
     */
    private static ProfileStorage sql(SqlDatabase database) {
        try {
            return new ProfileStorage(new SqlProfileRepository(database),
                    new SqlDocumentStore(database), database::close);
        } catch (RuntimeException e) {
            // Closing before rethrowing means a repository or store constructor that throws leaves
            // no open database behind.
            database.close();
            throw e;
        }
    }
}
