/*
 * Converts queue positions, entries, queue info and join results to and from Gson trees, pairing
 * each encoder with a decoder of the same name that reads the same keys back. Decoders never throw
 * on shape: a missing or wrongly typed field reads as "", 0 or false through the primitive helpers
 * at the end. A target that does not parse, or an owner or party member that is not a UUID, turns
 * the whole record into an empty Optional. Info nests entries and a result nests a position, so
 * those decoders reuse the entry and position decoders. The text and uuids helpers are shared with
 * the event codec in this package, so their fallbacks shape both wire formats.
 */
package net.torvaren.shared.queue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.queue.QueueEntry;
import net.torvaren.api.queue.QueueInfo;
import net.torvaren.api.queue.QueuePosition;
import net.torvaren.api.queue.QueueResult;
import net.torvaren.api.queue.QueueStatus;
import net.torvaren.api.queue.QueueTarget;

/**
 * Wire format of the queue records.
 *
 * <p>A {@link QueueResult} is encoded as an ordinary JSON object. The queue events have their
 * own codec, {@link QueueEvents QueueEvents}.
 */
public final class QueueCodec {

  private QueueCodec() {
    throw new AssertionError();
  }

  // --- Target -------------------------------------------------------------

  public static Optional<QueueTarget> target(JsonElement element) {
    // A missing, null or non-primitive element becomes "" before parsing, so the target parser
    // always receives a string.
    return QueueTarget.parse(text(element));
  }

  // --- Position -----------------------------------------------------------

  public static JsonObject position(QueuePosition position) {
    JsonObject json = new JsonObject();
    json.addProperty("target", position.target().id());
    json.addProperty("owner", position.owner().toString());
    json.add("party", uuids(position.party()));
    json.addProperty("position", position.position());
    json.addProperty("size", position.size());
    json.addProperty("players", position.players());
    json.addProperty("priority", position.priority());
    json.addProperty("paused", position.paused());
    json.addProperty("joined", position.joinedAt());
    json.addProperty("online", position.online());
    return json;
  }

  public static Optional<QueuePosition> position(JsonElement element) {
    if (element == null || !element.isJsonObject()) return Optional.empty();
    JsonObject json = element.getAsJsonObject();
    try {
      // The target is parsed first and the map runs only when it is present, so an unknown target
      // yields empty without reading the other fields; the catch covers UUID.fromString and its
      // NumberFormatException subclass, both IllegalArgumentException.
      return target(json.get("target"))
          .map(
              target ->
                  new QueuePosition(
                      target,
                      UUID.fromString(text(json.get("owner"))),
                      uuids(json.get("party")),
                      number(json, "position"),
                      number(json, "size"),
                      number(json, "players"),
                      number(json, "priority"),
                      flag(json, "paused"),
                      longNumber(json, "joined"),
                      flag(json, "online")));
    } catch (IllegalArgumentException malformed) {
      return Optional.empty();
    }
  }

  // --- Entry --------------------------------------------------------------

  public static JsonObject entry(QueueEntry entry) {
    JsonObject json = new JsonObject();
    json.addProperty("owner", entry.owner().toString());
    json.addProperty("name", entry.name());
    json.add("party", uuids(entry.party()));
    json.addProperty("position", entry.position());
    json.addProperty("priority", entry.priority());
    json.addProperty("joined", entry.joinedAt());
    json.addProperty("online", entry.online());
    return json;
  }

  /**
   * An entry has no target, so only the UUIDs can reject it; a missing owner reads as "", which
   * UUID.fromString refuses, so the entry is dropped rather than given a placeholder owner.
   */
  public static Optional<QueueEntry> entry(JsonElement element) {
    if (element == null || !element.isJsonObject()) return Optional.empty();
    JsonObject json = element.getAsJsonObject();
    try {
      return Optional.of(
          new QueueEntry(
              UUID.fromString(text(json.get("owner"))),
              text(json.get("name")),
              uuids(json.get("party")),
              number(json, "position"),
              number(json, "priority"),
              longNumber(json, "joined"),
              flag(json, "online")));
    } catch (IllegalArgumentException malformed) {
      return Optional.empty();
    }
  }

  // --- Info ---------------------------------------------------------------

  public static JsonObject info(QueueInfo info) {
    JsonObject json = new JsonObject();
    json.addProperty("target", info.target().id());
    json.addProperty("display", info.displayName());
    json.addProperty("size", info.size());
    json.addProperty("players", info.players());
    json.addProperty("paused", info.paused());
    JsonArray entries = new JsonArray();
    info.entries().forEach(entry -> entries.add(entry(entry)));
    json.add("entries", entries);
    return json;
  }

  public static Optional<QueueInfo> info(JsonElement element) {
    if (element == null || !element.isJsonObject()) return Optional.empty();
    JsonObject json = element.getAsJsonObject();
    List<QueueEntry> entries = new ArrayList<>();
    JsonElement raw = json.get("entries");
    if (raw != null && raw.isJsonArray()) {
      // Entries that fail to decode are skipped one by one, so one bad entry shortens the list
      // instead of discarding the whole info; a missing or non-array entries key gives an empty
      // list.
      raw.getAsJsonArray().forEach(item -> entry(item).ifPresent(entries::add));
    }
    // No try block is needed here: the primitive helpers return fallbacks instead of throwing, and
    // UUID failures are already absorbed inside entry(JsonElement).
    QueueInfo info =
        target(json.get("target"))
            .map(
                target ->
                    new QueueInfo(
                        target,
                        text(json.get("display")),
                        number(json, "size"),
                        number(json, "players"),
                        flag(json, "paused"),
                        entries))
            .orElse(null);
    return Optional.ofNullable(info);
  }

  // --- Result -------------------------------------------------------------

  public static JsonObject result(QueueResult result) {
    JsonObject json = new JsonObject();
    json.addProperty("status", result.status().id());
    // An absent server or position is left out of the object rather than written as null.
    result.server().ifPresent(server -> json.addProperty("server", server));
    result.position().ifPresent(position -> json.add("position", position(position)));
    return json;
  }

  /**
   * Expects a non-null object, since json.get is called on it directly; an unknown or missing
   * status decodes as FAILED instead of failing.
   */
  public static QueueResult result(JsonObject json) {
    QueueStatus status = QueueStatus.byId(text(json.get("status"))).orElse(QueueStatus.FAILED);
    String server = text(json.get("server"));
    // An empty server string cannot be told apart from an absent key, so a result carrying ""
    // decodes with no server; the position comes back empty when missing or malformed.
    return new QueueResult(
        status, server.isEmpty() ? Optional.empty() : Optional.of(server), position(json.get("position")));
  }

  // --- Primitives ---------------------------------------------------------

  public static JsonArray uuids(List<UUID> values) {
    JsonArray array = new JsonArray();
    values.forEach(value -> array.add(value.toString()));
    return array;
  }

  /**
   * Returns an immutable copy; a non-array gives an empty list, but a single unreadable item
   * throws IllegalArgumentException, which the record decoders catch to reject the whole record.
   */
  public static List<UUID> uuids(JsonElement element) {
    if (element == null || !element.isJsonArray()) return List.of();
    List<UUID> values = new ArrayList<>();
    for (JsonElement item : element.getAsJsonArray()) {
      values.add(UUID.fromString(text(item)));
    }
    return List.copyOf(values);
  }

  /**
   * Package-visible so the event codec shares it; numbers and booleans come back in string form,
   * while null, JSON null, objects and arrays give "".
   */
  static String text(JsonElement element) {
    return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
  }

  /**
   * Only JSON numbers count: the string "5" reads as 0 here, unlike the looser helper in
   * QueueEvents.
   */
  private static int number(JsonObject json, String key) {
    JsonElement value = json.get(key);
    return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
        ? value.getAsInt()
        : 0;
  }

  private static long longNumber(JsonObject json, String key) {
    JsonElement value = json.get(key);
    return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
        ? value.getAsLong()
        : 0L;
  }

  /**
   * True only for a JSON boolean true; the string "true" or a missing key reads as false.
   */
  private static boolean flag(JsonObject json, String key) {
    JsonElement value = json.get(key);
    return value != null
        && value.isJsonPrimitive()
        && value.getAsJsonPrimitive().isBoolean()
        && value.getAsBoolean();
  }
}
