/*
 * Reads friendships and last-seen names from a DocumentStore whose entries are JSON strings.
 * friendTimes parses a player's profile and returns an empty map for a missing, unparsable or
 * oddly shaped document. areFriends and friends build on it, and friends joins each entry with a
 * name taken from presence or from a caller-supplied lookup. Nothing here writes to the store.
 */
package net.torvaren.shared.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.torvaren.api.social.FriendInfo;
import net.torvaren.shared.storage.DocumentStore;

/**
 * The {@code friends} document collection: who is everyone's friend and since
 * when. Keyed by player uuid; each profile maps friend uuid to the time they
 * became friends.
 */
public final class FriendDocuments {

    /**
     * Collection names passed to DocumentStore.find; documents in both are keyed by the player's
     * uuid string.
     */
    public static final String FRIENDS = "friends";
    public static final String PRESENCE = "presence";

    private final DocumentStore documents;

    public FriendDocuments(final DocumentStore documents) {
        this.documents = documents;
    }

    /** The friends of a player with the time of each pairing. */
    public Map<UUID, Long> friendTimes(final UUID player) {
        // A LinkedHashMap keeps the document's entry order, so friends() starts from that order
        // before sorting.
        final Map<UUID, Long> times = new LinkedHashMap<>();
        final Optional<JsonObject> root =
                documents.find(FRIENDS, player.toString()).flatMap(FriendDocuments::object);
        if (root.isEmpty()) {
            return times;
        }
        // Inside the profile the field holding the map is also named "friends", the same as the
        // collection.
        final JsonElement entries = root.get().get("friends");
        if (entries == null || !entries.isJsonObject()) {
            return times;
        }
        entries.getAsJsonObject().entrySet().forEach(entry -> {
            try {
                // Only numeric values are kept, so {"friends":{"<uuid>":5}} yields that uuid
                // mapped to 5, while a string or object value is silently dropped.
                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                    // UUID.fromString throws IllegalArgumentException for a key that is not a
                    // uuid; the catch below drops only that entry and keeps the rest.
                    times.put(UUID.fromString(entry.getKey()), entry.getValue().getAsLong());
                }
            } catch (final IllegalArgumentException ignored) {
                // entries whose key is not a uuid are skipped
            }
        });
        return times;
    }

    public boolean areFriends(final UUID first, final UUID second) {
        // Only the first player's document is consulted, so the answer depends on argument order
        // if the two documents disagree; a player is never their own friend.
        return !first.equals(second) && friendTimes(first).containsKey(second);
    }

    /** The last name a player was seen with, read from the presence collection. */
    public Optional<String> knownName(final UUID player) {
        // The name must be a non-blank JSON primitive; a missing presence document, a non-object
        // document or a missing name all give empty.
        return documents.find(PRESENCE, player.toString())
                .flatMap(FriendDocuments::object)
                .map(root -> root.get("name"))
                .filter(JsonElement::isJsonPrimitive)
                .map(JsonElement::getAsString)
                .filter(name -> !name.isBlank());
    }

    /**
     * A player's friends with resolved names: presence first, then
     * {@code fallbackNames}, sorted by name and then uuid.
     */
    public List<FriendInfo> friends(final UUID player,
                                             final Function<UUID, Optional<String>> fallbackNames) {
        final List<FriendInfo> result = new ArrayList<>();
        friendTimes(player).forEach((uuid, since) -> {
            // The fallback is asked only when presence has no name; if both come up empty the name
            // is "", which sorts ahead of every real name.
            final String name = knownName(uuid).or(() -> fallbackNames.apply(uuid)).orElse("");
            result.add(new FriendInfo(uuid, name, since));
        });
        // Names compare case-insensitively and ties break on the uuid string, so the order is the
        // same on every call.
        result.sort(Comparator.<FriendInfo, String>comparing(info -> info.name().toLowerCase(Locale.ROOT))
                .thenComparing(info -> info.uuid().toString()));
        return result;
    }

    private static Optional<JsonObject> object(final String json) {
        try {
            // Any RuntimeException from parsing becomes empty, so callers treat a corrupt document
            // like a missing one.
            final JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? Optional.of(element.getAsJsonObject()) : Optional.empty();
        } catch (final RuntimeException exception) {
            return Optional.empty();
        }
    }
}
