/*
 * Persists each player profile as one JSON file, profiles/<uuid>.json under the data directory,
 * with instants as epoch milliseconds and balances as an object from currency id to amount. The
 * rules match the SQL and Mongo repositories: save keeps the balances already stored for an
 * existing profile, increments saturate at the long bounds and may be refused below zero, and a
 * missing profile answers PROFILE_NOT_LOADED. Every method holds the repository's monitor, so a
 * read-change-write of a balance is atomic within the server.
 */
package net.torvaren.shared.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.profile.PlayerProfile;

/** Profiles in local JSON files, one file per player. */
public final class JsonFileProfileRepository implements ProfileRepository {

    /**
     * Root folder for profile files, resolved once; it is created by the first write, not by the
     * constructor.
     */
    private final Path directory;

    public JsonFileProfileRepository(Path dataDirectory) {
        this.directory = dataDirectory.resolve("profiles");
    }

    @Override
    public synchronized Optional<PlayerProfile> find(UUID uuid) {
        // A missing file gives an empty result; a present one is parsed whole into a profile.
        return read(uuid).map(json -> toProfile(uuid, json));
    }

    @Override
    public synchronized List<UUID> ids() {
        // Before any profile has been saved the folder does not exist, so this answers an empty
        // list rather than failing.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            // The ids come in listing order, unsorted. A .json file whose name is not a UUID makes
            // UUID.fromString throw and fails the whole listing.
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> UUID.fromString(name.substring(0, name.length() - ".json".length())))
                    .toList();
        } catch (IOException e) {
            throw new StorageException("Could not list " + directory, e);
        }
    }

    @Override
    public synchronized void save(PlayerProfile profile) {
        // The stored object is rebuilt from the profile each time, so every field is overwritten
        // except balances.
        JsonObject json = new JsonObject();
        json.addProperty("name", profile.getName());
        json.addProperty("firstJoin", profile.getFirstJoin().toEpochMilli());
        json.addProperty("lastSeen", profile.getLastSeen().toEpochMilli());
        json.addProperty("locale", profile.getLocale());
        json.addProperty("level", profile.getLevel());
        json.addProperty("xp", profile.getXp());
        JsonObject settings = new JsonObject();
        profile.getSettings().forEach(settings::addProperty);
        json.add("settings", settings);
        // An existing profile keeps its stored balances; they change only through the currency methods.
        JsonObject balances = read(profile.getUuid()).map(stored -> stored.getAsJsonObject("balances")).orElse(null);
        // Null here means there is no file yet or the stored object has no balances member; only
        // then do the profile's in-memory balances seed the file.
        if (balances == null) {
            balances = new JsonObject();
            for (Map.Entry<Currency, Long> balance : profile.balances().entrySet()) {
                balances.addProperty(balance.getKey().id(), balance.getValue());
            }
        }
        json.add("balances", balances);
        // The stored balances are read and the file is rewritten under the same monitor, so no
        // currency change can land between them.
        write(profile.getUuid(), json);
    }

    @Override
    public synchronized EconomyResult incrementCurrency(UUID uuid, Currency currency, long delta, boolean allowNegative) {
        // A missing file answers PROFILE_NOT_LOADED with balance 0 and writes nothing; increments
        // never create a profile.
        JsonObject json = read(uuid).orElse(null);
        if (json == null) {
            return EconomyResult.failure(EconomyResult.FailureReason.PROFILE_NOT_LOADED, 0L);
        }
        // A currency absent from balances counts as 0. The balances object is always there,
        // because save always writes one.
        JsonElement stored = json.getAsJsonObject("balances").get(currency.id());
        long current = stored == null ? 0L : stored.getAsLong();
        // With current 30 and delta -50, updated is -20. When allowNegative is false, the call
        // answers INSUFFICIENT_FUNDS with 30 and the file stays untouched.
        long updated = SqlProfileRepository.saturatedAdd(current, delta);
        if (!allowNegative && updated < 0L) {
            return EconomyResult.failure(EconomyResult.FailureReason.INSUFFICIENT_FUNDS, current);
        }
        json.getAsJsonObject("balances").addProperty(currency.id(), updated);
        write(uuid, json);
        return EconomyResult.success(updated);
    }

    @Override
    public synchronized EconomyResult setCurrency(UUID uuid, Currency currency, long value) {
        // Unlike incrementCurrency, the value is stored exactly as given, negative included, with
        // no funds check.
        JsonObject json = read(uuid).orElse(null);
        if (json == null) {
            return EconomyResult.failure(EconomyResult.FailureReason.PROFILE_NOT_LOADED, 0L);
        }
        json.getAsJsonObject("balances").addProperty(currency.id(), value);
        write(uuid, json);
        return EconomyResult.success(value);
    }

    /**
     * Only IOException becomes a StorageException. Malformed JSON, or a top-level value that is
     * not an object, throws Gson's own runtime exception.
     */
    private Optional<JsonObject> read(UUID uuid) {
        Path file = file(uuid);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new StorageException("Could not read " + file, e);
        }
    }

    private void write(UUID uuid, JsonObject json) {
        // This reuses the document store's write, which creates the folder and replaces the file
        // by an atomic move from a .tmp sibling.
        JsonFileDocumentStore.write(file(uuid), json.toString());
    }

    private Path file(UUID uuid) {
        // The file name is the UUID's string form, which ids parses back.
        return directory.resolve(uuid + ".json");
    }

    /**
     * Every field save writes must be present; json.get returns null for an absent one, and the
     * getAs call then throws. Setting values are read back as strings, matching how save added
     * them.
     */
    private static PlayerProfile toProfile(UUID uuid, JsonObject json) {
        Map<Currency, Long> balances = new HashMap<>();
        json.getAsJsonObject("balances").entrySet()
                .forEach(entry -> balances.put(Currency.of(entry.getKey()), entry.getValue().getAsLong()));
        Map<String, String> settings = new HashMap<>();
        json.getAsJsonObject("settings").entrySet()
                .forEach(entry -> settings.put(entry.getKey(), entry.getValue().getAsString()));
        return new PlayerProfile(uuid, json.get("name").getAsString(),
                Instant.ofEpochMilli(json.get("firstJoin").getAsLong()),
                Instant.ofEpochMilli(json.get("lastSeen").getAsLong()),
                json.get("locale").getAsString(), balances, json.get("level").getAsInt(),
                json.get("xp").getAsLong(), settings);
    }
}
