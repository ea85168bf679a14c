/*
 * Gives the proxy link one shared Gson setup and strict field readers for JSON bodies. Whole
 * protocol objects pass through tree and read, and single fields come out through string, uuid,
 * flag and number. Required readers throw IllegalArgumentException naming the key or type.
 * Optional readers return a fallback, an empty Optional or an empty list instead. Durations cross
 * the wire as whole milliseconds through the nested adapter.
 */
package net.torvaren.shared.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Shared JSON helpers for the outgoing API mirrors.
 */
public final class ApiJson {

    /**
     * nullSafe lets a null Duration write and read as JSON null. disableHtmlEscaping writes
     * characters such as < and & as they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Duration.class, new DurationAdapter().nullSafe())
            .disableHtmlEscaping()
            .create();

    private ApiJson() {
        // Throwing here means that even a reflective construction fails.
        throw new AssertionError();
    }

    /**
     * Serializes a protocol type into one JSON element.
     */
    public static JsonElement tree(Object value) {
        return GSON.toJsonTree(value);
    }

    /**
     * Deserializes one required JSON element into a protocol type.
     */
    public static <T> T read(JsonElement element, Class<T> type) {
        // JSON null is rejected before Gson runs, and the second check below stops a null result
        // from Gson, so a caller never gets null back.
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("missing " + type.getSimpleName());
        }
        T value = GSON.fromJson(element, type);
        if (value == null) {
            throw new IllegalArgumentException("missing " + type.getSimpleName());
        }
        return value;
    }

    /**
     * Deserializes one optional JSON element into a protocol type.
     */
    public static <T> Optional<T> optional(JsonElement element, Class<T> type) {
        // Only absence or JSON null gives an empty Optional; a value that is present but malformed
        // still throws through read.
        return element == null || element.isJsonNull() ? Optional.empty() : Optional.of(read(element, type));
    }

    /**
     * Serializes a collection into one JSON array.
     */
    public static JsonArray array(Collection<?> values) {
        JsonArray array = new JsonArray();
        // Each element is converted on its own through tree, so the array keeps the collection's
        // iteration order.
        values.forEach(value -> array.add(tree(value)));
        return array;
    }

    /**
     * Deserializes one JSON array into an immutable protocol type list.
     */
    public static <T> List<T> list(JsonElement element, Class<T> type) {
        // A missing field or a non-array value gives an empty list rather than an error. A JSON
        // null item inside the array still throws through read.
        if (element == null || !element.isJsonArray()) {
            return List.of();
        }
        List<T> values = new ArrayList<>();
        element.getAsJsonArray().forEach(item -> values.add(read(item, type)));
        return List.copyOf(values);
    }

    /**
     * Reads one required string field.
     */
    public static String string(JsonObject body, String key) {
        String value = NetworkCalls.text(body.get(key));
        // An empty text counts as missing, so a required field cannot be sent as "".
        if (value.isEmpty()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    /**
     * Reads one optional string field with a fallback.
     */
    public static String stringOr(JsonObject body, String key, String fallback) {
        JsonElement value = body.get(key);
        // Only an absent key or JSON null picks the fallback.
        return value == null || value.isJsonNull() ? fallback : NetworkCalls.text(value);
    }

    /**
     * Reads one required UUID field.
     */
    public static UUID uuid(JsonObject body, String key) {
        String value = string(body, key);
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            // The parse error is replaced by one that names the key, dropping the original
            // message.
            throw new IllegalArgumentException("invalid " + key);
        }
    }

    /**
     * Reads one required boolean field.
     */
    public static boolean flag(JsonObject body, String key) {
        JsonElement value = body.get(key);
        // Only a real JSON boolean passes; the string "true" or a number is reported as missing.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value.getAsBoolean();
    }

    /**
     * Reads one optional integer field with a fallback.
     */
    public static int number(JsonObject body, String key, int fallback) {
        JsonElement value = body.get(key);
        // A number sent as a string, such as "5", is not a JSON number here and gives the
        // fallback.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        return value.getAsInt();
    }

    /**
     * Reads one optional long field with a fallback.
     */
    public static long longNumber(JsonObject body, String key, long fallback) {
        JsonElement value = body.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        return value.getAsLong();
    }

    private static final class DurationAdapter extends TypeAdapter<Duration> {

        @Override
        public void write(JsonWriter out, Duration value) throws IOException {
            // toMillis drops anything below a millisecond, so 1500 microseconds is written as 1.
            out.value(value.toMillis());
        }

        @Override
        public Duration read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return Duration.ofMillis(in.nextLong());
        }
    }
}
