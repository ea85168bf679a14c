/*
 * Persists three kinds of rows as JSON strings in a document store: nickname claims and skins
 * keyed by lowercased name, and owner rows keyed by the player's uuid string. Taking a name runs
 * claimedByOther, then writes the claim row, then re-reads it, and writes the owner row only when
 * the re-read still names the player. touch rewrites both rows without checks, and the release
 * methods delete a claim only while it belongs to the caller. resolve prefers the owner row and
 * falls back to the claim named in the player's settings. The private parsers map missing, blank
 * or malformed fields to defaults or empties, never to exceptions, so a broken row reads as
 * absent.
 */
package net.torvaren.core.nick;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.shared.storage.DocumentStore;

/**
 * The rows the nicking system keeps in the document store.
 *
 * <p>Collections:
 * <ul>
 *   <li>{@code nick-claims} — one row per taken nickname (keyed lowercased name):
 *       owner uuid, capitalisation, skin, kind, server and a last-updated stamp. A
 *       claim counts as expired once it has not been updated within the expiry the
 *       caller passes in.</li>
 *   <li>{@code nick-owners} — one row per player (keyed uuid): the identity their
 *       nick resolves to, as long as the name is not taken by somebody else.</li>
 *   <li>{@code nick-skins} — one row per known skin (keyed lowercased name): texture
 *       value, signature and the time it was fetched.</li>
 * </ul>
 *
 * <p>{@link #claim(UUID, NickIdentity, String, long, long)} is a check-then-write
 * rather than an atomic test-and-set.
 */
public final class NickStore {

    /**
     * Collection names used in every store call. Claim and skin rows use key(name) as their id,
     * and owner rows use the uuid string.
     */
    static final String CLAIMS = "nick-claims";
    static final String OWNERS = "nick-owners";
    static final String SKINS = "nick-skins";

    /** Value of the "auto" field for round nicks. */
    private static final String ROUND_KIND = "round";

    private final DocumentStore documents;

    public NickStore(DocumentStore documents) {
        this.documents = documents;
    }

    /** A taken nickname. Lowercased name is the key; {@code name} keeps the casing. */
    public record Claim(UUID owner, String name, String skin, NickIdentity.Kind kind,
                        String server, long updated) {

        /**
         * The boundary counts as expired. With updated 1000 and expiry 500, a check at now 1500 is
         * already expired. A claim whose stamp was missing parses as 0, so it is expired once now
         * reaches the expiry.
         */
        public boolean expired(long now, long expiryMillis) {
            return now - updated >= expiryMillis;
        }
    }

    /** A skin record: texture value plus signature. */
    public record StoredSkin(String name, String value, String signature, long fetched) {

        /**
         * Strict comparison, the mirror of Claim.expired. With fetched 1000 and maxAge 500, the
         * skin is fresh up to now 1499 and stale at 1500. A missing fetched stamp parses as 0.
         */
        public boolean fresh(long now, long maxAgeMillis) {
            return now - fetched < maxAgeMillis;
        }
    }

    // ── claims ───────────────────────────────────────────────────────────

    public Optional<Claim> claim(String name) {
        // Case-insensitive lookup through key(). A missing row and an unparsable row both give
        // empty.
        return documents.find(CLAIMS, key(name)).flatMap(NickStore::parseClaim);
    }

    /**
     * True only when a claim exists, its owner is a different uuid, and it has not expired. The
     * player's own claims and expired claims of others both count as free.
     */
    public boolean claimedByOther(String name, UUID player, long now, long expiryMillis) {
        return claim(name)
            .filter(claim -> !claim.owner().equals(player))
            .filter(claim -> !claim.expired(now, expiryMillis))
            .isPresent();
    }

    /**
     * Take the nickname. Overwrites an expired claim of anybody and any claim of the
     * player themselves; refuses a live claim of somebody else. Returns whether the
     * claim now belongs to {@code player}.
     */
    public boolean claim(UUID player, NickIdentity identity, String server, long now,
                         long expiryMillis) {
        if (claimedByOther(identity.name(), player, now, expiryMillis)) {
            return false;
        }
        // Saves under the lowercased name, replacing whatever row is there. This includes an
        // expired claim of someone else and the player's own earlier row with different casing.
        writeClaim(player, identity, server, now);
        // Re-read to resolve a lost race: whoever wrote last owns the name.
        boolean won = claim(identity.name())
            .map(claim -> claim.owner().equals(player))
            .orElse(false);
        // The owner row is written only for the winner. A player who lost the re-read keeps
        // whatever owner row they had before.
        if (won) {
            writeOwner(player, identity, now);
        }
        return won;
    }

    /** Refresh a taken nickname's claim and the player's owner row. */
    public void touch(UUID player, NickIdentity identity, String server, long now) {
        // Writes both rows with no ownership check, so any existing claim under that name is
        // replaced by this player's.
        writeClaim(player, identity, server, now);
        writeOwner(player, identity, now);
    }

    /** Give the nickname up entirely: the claim and the owner row. */
    public void release(UUID player, String name) {
        // The owner row is deleted even when the claim belonged to someone else and so stayed in
        // place.
        releaseClaim(player, name);
        documents.delete(OWNERS, player.toString());
    }

    /** Free a taken nickname but keep the player's owner row. */
    public void releaseClaim(UUID player, String name) {
        // A null name deletes nothing here. Through release, the owner row is still removed
        // afterwards.
        if (name == null) {
            return;
        }
        // The claim is deleted only while its stored owner is this player. A name that someone
        // else has since taken keeps its claim.
        boolean mine = claim(name).map(claim -> claim.owner().equals(player)).orElse(false);
        if (mine) {
            documents.delete(CLAIMS, key(name));
        }
    }

    // ── owners ───────────────────────────────────────────────────────────

    /** The identity the player's nick resolves to, when one is recorded. */
    public Optional<NickIdentity> owner(UUID player) {
        // An owner row without a usable name reads as absent. A missing skin defaults to "#own",
        // and a missing or unrecognised auto field defaults to MANUAL.
        return documents.find(OWNERS, player.toString()).flatMap(json -> object(json)
            .flatMap(object -> string(object, "name")
                .map(name -> new NickIdentity(
                    name,
                    string(object, "skin").orElse("#own"),
                    kind(object)))));
    }

    /**
     * Resolve a player's remembered nick: their owner row as long as the name is not
     * claimed by somebody else, else a claim of the name in the {@code nick.name}
     * setting whose owner is this player. Resolving from a claim writes the owner row.
     */
    public Optional<NickIdentity> resolve(UUID player, Map<String, String> settings, long now,
                                          long expiryMillis) {
        Optional<NickIdentity> owned = owner(player);
        if (owned.isPresent()) {
            // A live claim by someone else beats the owner row. The row is deleted so later
            // lookups do not return that name again.
            if (claimedByOther(owned.get().name(), player, now, expiryMillis)) {
                documents.delete(OWNERS, player.toString());
                return Optional.empty();
            }
            return owned;
        }
        // Fallback path, reached only when no owner row exists for the player.
        String remembered = settings.get("nick.name");
        if (remembered == null || remembered.isBlank()) {
            return Optional.empty();
        }
        Optional<Claim> claim = claim(remembered);
        // The claim must exist and belong to this player. Expiry is not checked on this path, so
        // an expired claim of the player still resolves.
        if (claim.isEmpty() || !claim.get().owner().equals(player)) {
            return Optional.empty();
        }
        NickIdentity identity = new NickIdentity(
            claim.get().name(), claim.get().skin(), claim.get().kind());
        // The owner row is stamped with the claim's updated time, not with now, so it carries the
        // claim's age.
        writeOwner(player, identity, claim.get().updated());
        return Optional.of(identity);
    }

    // ── skins ────────────────────────────────────────────────────────────

    public Optional<StoredSkin> skin(String name) {
        // A row lacking value or signature reads as absent. A missing stored name falls back to
        // the requested name, and a missing fetched stamp becomes 0, which fresh treats as stale.
        return documents.find(SKINS, key(name)).flatMap(json -> object(json).flatMap(object -> {
            Optional<String> value = string(object, "value");
            Optional<String> signature = string(object, "signature");
            if (value.isEmpty() || signature.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new StoredSkin(
                string(object, "name").orElse(name),
                value.get(),
                signature.get(),
                number(object, "fetched")));
        }));
    }

    public void saveSkin(StoredSkin skin) {
        JsonObject object = new JsonObject();
        object.addProperty("name", skin.name());
        object.addProperty("value", skin.value());
        object.addProperty("signature", skin.signature());
        object.addProperty("fetched", skin.fetched());
        // Keyed by the lowercased skin name, so skin() finds it whatever casing the caller uses.
        documents.save(SKINS, key(skin.name()), object.toString());
    }

    // ── documents ────────────────────────────────────────────────────────

    private void writeClaim(UUID player, NickIdentity identity, String server, long now) {
        // The field names written here are exactly the ones parseClaim reads back.
        JsonObject claim = new JsonObject();
        claim.addProperty("uuid", player.toString());
        claim.addProperty("name", identity.name());
        claim.addProperty("skin", identity.skin());
        addKind(claim, identity.kind());
        claim.addProperty("server", server);
        claim.addProperty("updated", now);
        documents.save(CLAIMS, key(identity.name()), claim.toString());
    }

    /**
     * The owner row has no uuid field because the uuid is its document id.
     */
    private void writeOwner(UUID player, NickIdentity identity, long now) {
        JsonObject owner = new JsonObject();
        owner.addProperty("name", identity.name());
        owner.addProperty("skin", identity.skin());
        addKind(owner, identity.kind());
        owner.addProperty("updated", now);
        documents.save(OWNERS, player.toString(), owner.toString());
    }

    /**
     * uuid and name are required. A uuid string that UUID.fromString rejects throws
     * IllegalArgumentException, which becomes empty. Other fields default to skin "#own", server
     * "" and updated 0.
     */
    private static Optional<Claim> parseClaim(String json) {
        return object(json).flatMap(object -> {
            Optional<String> uuid = string(object, "uuid");
            Optional<String> name = string(object, "name");
            if (uuid.isEmpty() || name.isEmpty()) {
                return Optional.empty();
            }
            try {
                return Optional.of(new Claim(
                    UUID.fromString(uuid.get()),
                    name.get(),
                    string(object, "skin").orElse("#own"),
                    kind(object),
                    string(object, "server").orElse(""),
                    number(object, "updated")));
            } catch (IllegalArgumentException broken) {
                return Optional.empty();
            }
        });
    }

    /**
     * Text that fails to parse, or parses to an array or primitive instead of an object, gives
     * empty.
     */
    private static Optional<JsonObject> object(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? Optional.of(element.getAsJsonObject()) : Optional.empty();
        } catch (JsonParseException broken) {
            return Optional.empty();
        }
    }

    /**
     * Objects, arrays and blank strings count as missing. Numbers and booleans come back in their
     * string form.
     */
    private static Optional<String> string(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || !element.isJsonPrimitive()) {
            return Optional.empty();
        }
        String value = element.getAsString();
        return value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    /**
     * Stores the kind in the {@code "auto"} field: a boolean for manual and auto nicks,
     * the string {@code "round"} for round nicks.
     */
    private static void addKind(JsonObject object, NickIdentity.Kind kind) {
        // kind() reads this encoding back.
        switch (kind) {
            case MANUAL -> object.addProperty("auto", false);
            case AUTO -> object.addProperty("auto", true);
            case ROUND -> object.addProperty("auto", ROUND_KIND);
        }
    }

    /**
     * Reverses addKind. true maps to AUTO, false to MANUAL and "round" to ROUND. Any other value,
     * or no field at all, maps to MANUAL.
     */
    private static NickIdentity.Kind kind(JsonObject object) {
        JsonElement auto = object.get("auto");
        if (auto == null || !auto.isJsonPrimitive()) {
            return NickIdentity.Kind.MANUAL;
        }
        if (auto.getAsJsonPrimitive().isBoolean()) {
            return auto.getAsBoolean() ? NickIdentity.Kind.AUTO : NickIdentity.Kind.MANUAL;
        }
        return ROUND_KIND.equals(auto.getAsString()) ? NickIdentity.Kind.ROUND : NickIdentity.Kind.MANUAL;
    }

    /**
     * Anything that is not a JSON number gives 0, including a numeric string such as "123".
     */
    private static long number(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return 0L;
        }
        return element.getAsLong();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
