/*
 * Opens one MongoDB client from the configured URI, selects the configured database, and builds
 * both the profile repository and the document store over it; the returned storage's closer closes
 * that client.
 */
package net.torvaren.shared.storage;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import net.torvaren.shared.config.CoreConfig;

/** MongoDB como backend. */
final class MongoStorage {

    private MongoStorage() {
        throw new AssertionError();
    }

    static ProfileStorage open(CoreConfig config) {
        // Um cliente para os dois armazéns: fechar o storage fecha o cliente.
        MongoClient client = MongoClients.create(config.mongoUri());
        MongoDatabase database = client.getDatabase(config.mongoDatabase());
        return new ProfileStorage(new MongoProfileRepository(database),
                new MongoDocumentStore(database), client::close);
    }
}
