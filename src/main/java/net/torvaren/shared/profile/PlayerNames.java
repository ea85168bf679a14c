/*
 * Keeps a name-to-uuid index in the DocumentStore collection named by COLLECTION; remember writes
 * it and lookup reads it.
 */
package net.torvaren.shared.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.shared.storage.DocumentStore;

/**
 * Indexes every player by the lowercase name they last played under, so lookups keep working for
 * players who are currently offline.
 */
public final class PlayerNames {
  static final String COLLECTION = "names";

  private final DocumentStore documents;

  public PlayerNames(DocumentStore documents) {
    this.documents = documents;
  }

  /** Records that {@code uuid} last played under {@code name}, overwriting any previous entry. */
  public void remember(UUID uuid, String name) {
    if (name == null || name.isBlank()) return;
    JsonObject document = new JsonObject();
    document.addProperty("uuid", uuid.toString());
    document.addProperty("name", name);
    // The key is lowercased with Locale.ROOT, so Steve and STEVE share one document, while the
    // stored name keeps its original case.
    documents.save(COLLECTION, name.toLowerCase(Locale.ROOT), document.toString());
  }

  /** Resolves a player name to the uuid that last held it, case-insensitively. */
  public Optional<UUID> lookup(String name) {
    // Lowercases the name the same way remember does, then reads back the uuid field of the stored
    // document.
    if (name == null || name.isBlank()) return Optional.empty();
    return documents.find(COLLECTION, name.toLowerCase(Locale.ROOT))
        .map(json -> JsonParser.parseString(json).getAsJsonObject().get("uuid").getAsString())
        .map(UUID::fromString);
  }
}
