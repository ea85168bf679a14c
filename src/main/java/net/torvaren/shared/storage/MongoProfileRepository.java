/*
 * Stores each player profile as one MongoDB document in the profiles collection, keyed by the UUID
 * string in _id, with per-currency balances nested under balances. save upserts the profile fields
 * but writes balances only when the document is first created, so afterwards balances change only
 * through incrementCurrency and setCurrency. incrementCurrency makes one guarded findOneAndUpdate
 * with $inc. When that misses, it tries a saturating set and then a plain read to decide which
 * failure to report. balanceOf, readBalances and toProfile turn stored documents back into longs
 * and PlayerProfile objects.
 */
package net.torvaren.shared.storage;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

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

import org.bson.Document;
import org.bson.conversions.Bson;

/** Perfil e moeda em um único documento. Saldo é lido como {@code long}. */
public final class MongoProfileRepository implements ProfileRepository {

    private final MongoCollection<Document> collection;

    public MongoProfileRepository(MongoDatabase database) {
        this.collection = database.getCollection("profiles");
    }

    @Override
    public List<UUID> ids() {
        // The projection fetches only _id, so listing every profile never loads balances or
        // settings; each _id must be a UUID string or UUID.fromString throws.
        List<UUID> ids = new ArrayList<>();
        collection.find().projection(new Document("_id", 1))
                .forEach(doc -> ids.add(UUID.fromString(doc.getString("_id"))));
        return ids;
    }

    @Override
    public Optional<PlayerProfile> find(UUID uuid) {
        Document doc = collection.find(idFilter(uuid)).first();
        // A missing document gives an empty Optional, not a profile filled with defaults.
        return Optional.ofNullable(doc).map(MongoProfileRepository::toProfile);
    }

    /**
     * Upsert by _id: a missing profile is inserted and an existing one has these fields
     * overwritten; instants are stored as epoch milliseconds and settings as a nested document
     * copied from the profile's map.
     */
    @Override
    public void save(PlayerProfile profile) {
        // Os saldos só entram na inserção: depois disso, quem mexe neles são as operações de moeda.
        collection.updateOne(idFilter(profile.getUuid()),
                Updates.combine(
                        Updates.set("name", profile.getName()),
                        Updates.set("firstJoin", profile.getFirstJoin().toEpochMilli()),
                        Updates.set("lastSeen", profile.getLastSeen().toEpochMilli()),
                        Updates.set("locale", profile.getLocale()),
                        Updates.set("level", profile.getLevel()),
                        Updates.set("xp", profile.getXp()),
                        Updates.set("settings", new Document(new HashMap<>(profile.getSettings()))),
                        Updates.setOnInsert("balances", new Document(balanceFields(profile)))
                ),
                new UpdateOptions().upsert(true));
    }

    @Override
    public EconomyResult incrementCurrency(UUID uuid, Currency currency, long delta, boolean allowNegative) {
        // The field is a dotted path, balances.<currency id>, which both the filters and $inc
        // resolve into the nested balances document.
        String field = fieldFor(currency);

        // $inc com filtro de guarda: sem ler o saldo antes, dois $inc simultâneos somam os dois.
        Bson filter = guardedFilter(uuid, field, delta, allowNegative);
        // ReturnDocument.AFTER makes the returned document carry the balance after the increment;
        // null means the id or the guard matched nothing and nothing was written.
        Document after = collection.findOneAndUpdate(filter, Updates.inc(field, delta),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
        if (after != null) {
            return EconomyResult.success(balanceOf(after, field));
        }

        // Nada atualizou: o crédito passaria do teto do long, o perfil não existe ou o saldo
        // é insuficiente. O crédito que passaria do teto satura em Long.MAX_VALUE.
        if (delta > 0) {
            // Worked case: a balance of MAX-2 with delta 5 fails the guard because MAX-2 > MAX-5,
            // then matches gt(field, MAX-5) here and is set to Long.MAX_VALUE; for a positive
            // delta, MAX-delta cannot overflow.
            Document capped = collection.findOneAndUpdate(
                    Filters.and(idFilter(uuid), Filters.gt(field, Long.MAX_VALUE - delta)),
                    Updates.set(field, Long.MAX_VALUE),
                    new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
            if (capped != null) {
                return EconomyResult.success(Long.MAX_VALUE);
            }
        }
        // Reached for a missing profile, a refused debit or an uncapped miss; a debit of 30
        // against a balance of 20 returns INSUFFICIENT_FUNDS carrying 20.
        Document existing = collection.find(idFilter(uuid)).first();
        return existing == null
                ? EconomyResult.failure(EconomyResult.FailureReason.PROFILE_NOT_LOADED, 0)
                : EconomyResult.failure(EconomyResult.FailureReason.INSUFFICIENT_FUNDS,
                balanceOf(existing, field));
    }

    @Override
    public EconomyResult setCurrency(UUID uuid, Currency currency, long value) {
        String field = fieldFor(currency);
        // There is no guard here, so any value, negative included, is written as given and a
        // missing field is created.
        Document after = collection.findOneAndUpdate(idFilter(uuid), Updates.set(field, value),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
        return after == null
                ? EconomyResult.failure(EconomyResult.FailureReason.PROFILE_NOT_LOADED, 0)
                : EconomyResult.success(balanceOf(after, field));
    }

    /** O filtro é a guarda, e a guarda é a atomicidade. */
    private static Bson guardedFilter(UUID uuid, String field, long delta, boolean allowNegative) {
        Bson id = idFilter(uuid);
        // A credit matches when the field is absent, because $inc then creates it with the delta,
        // or when adding the delta keeps it at most Long.MAX_VALUE.
        if (delta > 0) {
            // Crédito que passaria do teto do long não casa o filtro.
            return Filters.and(id, Filters.or(
                    Filters.exists(field, false),
                    Filters.lte(field, Long.MAX_VALUE - delta)));
        }
        // A zero delta falls through to the debit branches, so with allowNegative false it only
        // matches a balance of at least 0.
        if (allowNegative) {
            // Sem filtro de saldo: o débito pode deixar a conta negativa.
            return id;
        }
        // For delta -30 this requires a balance of at least 30; a missing field never satisfies
        // gte, so a debit on an absent currency is refused.
        return Filters.and(id, Filters.gte(field, -delta));
    }

    private static Bson idFilter(UUID uuid) {
        // _id holds the UUID's string form, the same form ids() and toProfile parse back.
        return Filters.eq("_id", uuid.toString());
    }

    private static String fieldFor(Currency currency) {
        // The currency id becomes a key inside balances, the same key balanceFields writes and
        // readBalances reads.
        return "balances." + currency.id();
    }

    /** Navega o campo com notação de ponto: qualquer número vira long, o resto vira zero. */
    private static long balanceOf(Document doc, String field) {
        // Splitting on dots turns balances.x into the path [balances, x] for getEmbedded; anything
        // that is not a Number, null included, reads as 0.
        Object value = doc.getEmbedded(List.of(field.split("\\.")), Object.class);
        return value instanceof Number number ? number.longValue() : 0L;
    }

    // ------------------------------------------------------------------
    // Conversão
    // ------------------------------------------------------------------

    private static Map<String, Object> balanceFields(PlayerProfile profile) {
        Map<String, Object> fields = new HashMap<>();
        // Keys are currency ids, matching the sub-keys fieldFor addresses later.
        profile.balances().forEach((currency, value) -> fields.put(currency.id(), value));
        return fields;
    }

    private static Map<Currency, Long> readBalances(Document doc) {
        Map<Currency, Long> balances = new HashMap<>();
        // A document without balances yields an empty map, and non-numeric entries are skipped
        // rather than read as zero.
        Document raw = doc.get("balances", Document.class);
        if (raw != null) {
            raw.forEach((id, value) -> {
                if (value instanceof Number n) {
                    balances.put(Currency.of(id), n.longValue());
                }
            });
        }
        return balances;
    }

    private static PlayerProfile toProfile(Document doc) {
        Map<String, String> settings = new HashMap<>();
        Document rawSettings = doc.get("settings", Document.class);
        if (rawSettings != null) {
            // Every setting passes through String.valueOf, so a non-string value stored in the
            // document comes back as its text.
            rawSettings.forEach((k, v) -> settings.put(k, String.valueOf(v)));
        }
        // firstJoin and lastSeen are read as longs in epoch milliseconds, the form save writes.
        return new PlayerProfile(
                UUID.fromString(doc.getString("_id")),
                doc.getString("name"),
                Instant.ofEpochMilli(doc.getLong("firstJoin")),
                Instant.ofEpochMilli(doc.getLong("lastSeen")),
                doc.getString("locale"),
                readBalances(doc),
                doc.getInteger("level"),
                doc.getLong("xp"),
                settings
        );
    }
}
