/*
 * Converts JoinMe records, audiences, spots, drafts, looks, terms and results to and from Gson
 * JSON objects with hyphenated keys, and each decoder reads exactly the keys its encoder writes.
 * Decoders never trust their input. Missing or wrongly typed fields become "", 0, false or an enum
 * default, text is clipped to length limits, and placeholders pass through the same cleaning in
 * both directions. Only an unusable identity (creator UUID or id) or a non-object element makes a
 * decoder return empty or a failure value.
 */
package net.torvaren.shared.joinme;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.torvaren.api.joinme.JoinMe;
import net.torvaren.api.joinme.JoinMeAudience;
import net.torvaren.api.joinme.JoinMeResult;
import net.torvaren.api.joinme.JoinMeSpot;
import net.torvaren.api.server.GameState;

public final class JoinMeCodec {

    /**
     * A JoinMe id is 4 to 16 lowercase letters or digits; joinMe rejects any record whose id fails
     * this.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9]{4,16}");

    public static final Pattern PLACEHOLDER_KEY = Pattern.compile("[a-z0-9_]{1,32}");

    public static final int MAX_PLACEHOLDERS = 16;

    /**
     * The maximum length of a placeholder value after cleaning. For example, a 120-character value
     * keeps its first 96 characters.
     */
    public static final int MAX_VALUE = 96;

    /**
     * Serves both as the maximum length of decoded text fields and as the maximum number of
     * audience groups read.
     */
    private static final int MAX_TEXT = 64;

    private JoinMeCodec() {
        throw new AssertionError();
    }

    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    public static Map<String, String> cleanPlaceholders(Map<String, String> values) {
        Map<String, String> clean = new LinkedHashMap<>();
        if (values == null) {
            // A null map yields an immutable empty map, just as a non-null result is wrapped
            // unmodifiable.
            return Map.of();
        }

        for (Map.Entry<String, String> entry : values.entrySet()) {
            // The cap counts accepted entries, so which 16 survive depends on the iteration order
            // of the input map.
            if (clean.size() >= MAX_PLACEHOLDERS) {
                break;
            }

            // Keys are stripped and lowercased before matching, so "Name " and "name" collide. The
            // later one overwrites the value without taking a second slot.
            String key = entry.getKey() == null ? "" : entry.getKey().strip().toLowerCase(Locale.ROOT);
            String value = entry.getValue();
            if (!PLACEHOLDER_KEY.matcher(key).matches() || value == null) {
                continue;
            }

            // Control characters become spaces before stripping, so "a\tb\n" becomes "a b". A
            // value that ends up empty is still kept.
            value = value.replaceAll("\\p{Cntrl}", " ").strip();
            clean.put(key, clip(value, MAX_VALUE));
        }

        return Collections.unmodifiableMap(clean);
    }

    public static JsonObject encode(JoinMeAudience audience) {
        JsonObject object = new JsonObject();
        object.addProperty("scope", audience.scope().id());

        JsonArray groups = new JsonArray();
        // Groups and circles are written in sorted order, so equal audiences encode to identical
        // JSON.
        audience.groups().stream().sorted().forEach(groups::add);
        object.add("groups", groups);

        JsonArray circles = new JsonArray();
        audience.circles().stream().sorted().forEach(circle -> circles.add(circle.id()));
        object.add("circles", circles);

        return object;
    }

    public static Optional<JoinMeAudience> audience(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return Optional.empty();
        }

        JsonObject object = element.getAsJsonObject();
        // A missing or unknown scope id falls back to NETWORK rather than rejecting the audience.
        JoinMeAudience.Scope scope = JoinMeAudience.Scope.byId(text(object, "scope"))
                .orElse(JoinMeAudience.Scope.NETWORK);

        Set<String> groups = new LinkedHashSet<>();
        Set<JoinMeAudience.Circle> circles = new LinkedHashSet<>();

        JsonElement groupList = object.get("groups");
        if (groupList != null && groupList.isJsonArray()) {
            groupList.getAsJsonArray().forEach(item -> {
                // At most 64 groups are read, each clipped to 64 characters. Duplicates collapse
                // in the set and do not use up the limit.
                if (item.isJsonPrimitive() && groups.size() < MAX_TEXT) {
                    groups.add(clip(item.getAsString(), MAX_TEXT));
                }
            });
        }

        JsonElement circleList = object.get("circles");
        if (circleList != null && circleList.isJsonArray()) {
            circleList.getAsJsonArray().forEach(item -> {
                if (item.isJsonPrimitive()) {
                    // Circle ids that byId does not recognise are dropped silently.
                    JoinMeAudience.Circle.byId(item.getAsString()).ifPresent(circles::add);
                }
            });
        }

        return Optional.of(new JoinMeAudience(scope, groups, circles));
    }

    public static JsonObject encode(JoinMeSpot spot) {
        JsonObject object = new JsonObject();
        object.addProperty("creator", spot.creator().toString());
        object.addProperty("server", spot.server());
        object.addProperty("group", spot.group());
        object.addProperty("world", spot.world());
        // The state is written by enum name, and the state helper reads it back
        // case-insensitively.
        object.addProperty("state", spot.state().name());
        return object;
    }

    public static Optional<JoinMeSpot> spot(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return Optional.empty();
        }

        JsonObject object = element.getAsJsonObject();
        // Only a parseable creator UUID is required. The other spot fields default to "" and an
        // unknown state becomes UNKNOWN.
        return uuid(object, "creator").map(creator -> new JoinMeSpot(
                creator,
                clip(text(object, "server"), MAX_TEXT),
                clip(text(object, "group"), MAX_TEXT),
                clip(text(object, "world"), MAX_TEXT),
                state(text(object, "state"))
        ));
    }

    public static JsonObject encode(JoinMe joinMe) {
        JsonObject object = new JsonObject();
        // These keys must stay in step with the ones read in joinMe below.
        object.addProperty("id", joinMe.id());
        object.addProperty("creator", joinMe.creator().toString());
        object.addProperty("creator-name", joinMe.creatorName());
        object.addProperty("shown-name", joinMe.shownName());
        object.addProperty("server", joinMe.server());
        object.addProperty("group", joinMe.group());
        object.addProperty("world", joinMe.world());
        object.addProperty("state", joinMe.state().name());
        object.addProperty("handler", joinMe.handler());
        object.add("placeholders", placeholders(joinMe.placeholders()));
        object.add("audience", encode(joinMe.audience()));
        object.addProperty("max-joins", joinMe.maxJoins());
        object.addProperty("joins", joinMe.joins());
        object.addProperty("created", joinMe.createdAt());
        object.addProperty("expires", joinMe.expiresAt());
        return object;
    }

    public static Optional<JoinMe> joinMe(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return Optional.empty();
        }

        // Any runtime exception thrown while reading or constructing the record yields empty
        // instead of propagating to the caller.
        try {
            JsonObject object = element.getAsJsonObject();
            String id = text(object, "id");
            Optional<UUID> creator = uuid(object, "creator");
            // The id must match ID and the creator must parse as a UUID; everything else has a
            // default.
            if (!validId(id) || creator.isEmpty()) {
                return Optional.empty();
            }

            // A missing or malformed audience becomes JoinMeAudience.NETWORK here, whereas draft
            // and terms leave it null.
            return Optional.of(new JoinMe(
                    id,
                    creator.get(),
                    clip(text(object, "creator-name"), MAX_TEXT),
                    clip(text(object, "shown-name"), MAX_TEXT),
                    clip(text(object, "server"), MAX_TEXT),
                    clip(text(object, "group"), MAX_TEXT),
                    clip(text(object, "world"), MAX_TEXT),
                    state(text(object, "state")),
                    clip(text(object, "handler"), MAX_TEXT),
                    placeholders(object.get("placeholders")),
                    audience(object.get("audience")).orElse(JoinMeAudience.NETWORK),
                    number(object, "max-joins"),
                    number(object, "joins"),
                    longNumber(object, "created"),
                    longNumber(object, "expires")
            ));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public static JsonObject encode(JoinMeDraft draft) {
        JsonObject object = new JsonObject();
        object.add("spot", encode(draft.spot()));
        object.addProperty("shown-name", draft.shownName());
        object.addProperty("handler", draft.handler());
        object.addProperty("world-fallback", draft.worldFallback());
        object.add("placeholders", placeholders(draft.placeholders()));
        object.addProperty("lifetime", draft.lifetimeMillis());
        object.addProperty("max-joins", draft.maxJoins());
        // A null audience is left out of the JSON, and draft reads a missing audience back as
        // null.
        if (draft.audience() != null) {
            object.add("audience", encode(draft.audience()));
        }
        object.addProperty("ignore-cooldown", draft.ignoreCooldown());
        object.addProperty("free", draft.free());
        object.add("look", encode(draft.look()));
        return object;
    }

    public static JsonObject encode(JoinMeLook look) {
        JsonObject object = new JsonObject();
        object.addProperty("texture", look.texture());
        JsonObject lines = new JsonObject();
        // Row numbers are written as decimal keys, but look only accepts one- or two-digit keys. A
        // row such as 100 or -1 is therefore dropped on the way back.
        look.lines().forEach((row, text) -> lines.addProperty(Integer.toString(row), text));
        object.add("lines", lines);
        return object;
    }

    public static JoinMeLook look(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            // Unlike the other decoders, look returns JoinMeLook.NONE instead of an empty
            // Optional, so a draft always has a look.
            return JoinMeLook.NONE;
        }

        JsonObject object = element.getAsJsonObject();
        Map<Integer, String> lines = new LinkedHashMap<>();
        JsonElement rows = object.get("lines");
        if (rows != null && rows.isJsonObject()) {
            rows.getAsJsonObject().entrySet().forEach(entry -> {
                if (entry.getKey().matches("\\d{1,2}") && entry.getValue().isJsonPrimitive()) {
                    lines.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsString());
                }
            });
        }
        return new JoinMeLook(text(object, "texture"), lines);
    }

    public static Optional<JoinMeDraft> draft(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return Optional.empty();
        }

        JsonObject object = element.getAsJsonObject();
        // A draft without a decodable spot is rejected as a whole.
        return spot(object.get("spot")).map(spot -> new JoinMeDraft(
                spot,
                clip(text(object, "shown-name"), MAX_TEXT),
                clip(text(object, "handler"), MAX_TEXT),
                flag(object, "world-fallback"),
                placeholders(object.get("placeholders")),
                longNumber(object, "lifetime"),
                object.has("max-joins") ? number(object, "max-joins") : -1,
                audience(object.get("audience")).orElse(null),
                flag(object, "ignore-cooldown"),
                flag(object, "free"),
                look(object.get("look"))
        ));
    }

    public static JsonObject encode(JoinMeTerms terms) {
        JsonObject object = new JsonObject();
        object.addProperty("status", terms.status().id());
        object.addProperty("wait", terms.waitMillis());
        object.addProperty("currency", terms.currency());
        object.addProperty("cost", terms.cost());
        object.addProperty("lifetime", terms.lifetimeMillis());
        object.addProperty("max-joins", terms.maxJoins());
        if (terms.audience() != null) {
            object.add("audience", encode(terms.audience()));
        }
        object.addProperty("same-server", terms.sameServer());
        return object;
    }

    public static JoinMeTerms terms(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            // Input that is not an object decodes to terms refused with FAILED.
            return JoinMeTerms.refused(JoinMeResult.Status.FAILED);
        }

        JsonObject object = element.getAsJsonObject();
        return new JoinMeTerms(
                status(text(object, "status")),
                longNumber(object, "wait"),
                clip(text(object, "currency"), MAX_TEXT),
                longNumber(object, "cost"),
                longNumber(object, "lifetime"),
                number(object, "max-joins"),
                audience(object.get("audience")).orElse(null),
                !object.has("same-server") || flag(object, "same-server")
        );
    }

    public static JsonObject encode(JoinMeResult result) {
        JsonObject object = new JsonObject();
        object.addProperty("status", result.status().id());
        object.addProperty("wait", result.waitMillis());
        result.joinMe().ifPresent(joinMe -> object.add("joinme", encode(joinMe)));
        return object;
    }

    public static JoinMeResult result(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            // Input that is not an object decodes to a FAILED result.
            return JoinMeResult.of(JoinMeResult.Status.FAILED);
        }

        JsonObject object = element.getAsJsonObject();
        return new JoinMeResult(
                status(text(object, "status")),
                joinMe(object.get("joinme")),
                longNumber(object, "wait")
        );
    }

    private static JsonObject placeholders(Map<String, String> values) {
        JsonObject object = new JsonObject();
        // Encoding also cleans, so the key pattern and the size limits hold for placeholders
        // written from any map.
        cleanPlaceholders(values).forEach(object::addProperty);
        return object;
    }

    private static Map<String, String> placeholders(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return Map.of();
        }

        Map<String, String> values = new LinkedHashMap<>();
        element.getAsJsonObject().entrySet().forEach(entry -> {
            if (entry.getValue().isJsonPrimitive()) {
                // Non-primitive values such as nested objects are skipped before cleaning. Numbers
                // and booleans are kept as their string form.
                values.put(entry.getKey(), entry.getValue().getAsString());
            }
        });
        return cleanPlaceholders(values);
    }

    private static JoinMeResult.Status status(String id) {
        // An unknown or missing status id becomes FAILED.
        return JoinMeResult.Status.byId(id).orElse(JoinMeResult.Status.FAILED);
    }

    private static GameState state(String name) {
        try {
            // text never returns null, so a missing or unrecognised name reaches valueOf, throws
            // and becomes UNKNOWN.
            return GameState.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GameState.UNKNOWN;
        }
    }

    private static Optional<UUID> uuid(JsonObject object, String key) {
        try {
            // A missing key reaches fromString as "" and, like malformed text, ends as empty.
            return Optional.of(UUID.fromString(text(object, key)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static int number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Strings, booleans and missing keys read as 0; only JSON numbers are converted.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsInt() : 0;
    }

    private static long longNumber(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsLong() : 0L;
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only a JSON boolean true counts. The string "true" reads as false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    private static String clip(String value, int max) {
        // Cuts by UTF-16 char count, so a 70-char value with max 64 keeps its first 64 chars.
        // Callers pass text results, never null.
        return value.length() > max ? value.substring(0, max) : value;
    }
}
