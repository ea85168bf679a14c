/*
 * Defines the JSON messages for asking about players. A Query asks for players by uuid or name,
 * answer packs the matching Live records under the same id, players unpacks them, and State
 * carries a world and a nick. QUERY, ANSWER and STATE are the message names. Every record
 * normalises its fields in its constructor, so values built locally and values read from JSON obey
 * the same limits: text is trimmed and never null, and lists are capped by MAX_PLAYERS and
 * MAX_NAMES. Parsing is lenient, so malformed fields turn into defaults or dropped entries instead
 * of exceptions.
 */
package net.torvaren.shared.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class PlayerWire {
  public static final String QUERY = "player-query";
  public static final String ANSWER = "player-answer";
  public static final String STATE = "player-state";

  public static final int MAX_PLAYERS = 100;
  public static final int MAX_NAMES = 10;

  private PlayerWire() {
    throw new AssertionError();
  }

  public record Live(
      UUID uuid, String name, String nick, String server, String world, String locale, boolean vanished) {
    public Live {
      name = text(name);
      nick = text(nick);
      server = text(server);
      world = text(world);
      locale = text(locale);
    }

    public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.addProperty("uuid", uuid.toString());
      object.addProperty("name", name);
      object.addProperty("nick", nick);
      object.addProperty("server", server);
      object.addProperty("world", world);
      object.addProperty("locale", locale);
      object.addProperty("vanished", vanished);
      return object;
    }

    /**
     * A missing or unparseable uuid rejects the whole entry. Other fields default to empty text,
     * and vanished is true only for a JSON boolean true, so the string "true" counts as false.
     */
    public static Optional<Live> fromJson(JsonElement element) {
      if (element == null || !element.isJsonObject()) return Optional.empty();
      JsonObject object = element.getAsJsonObject();
      return parseUuid(object.get("uuid"))
          .map(
              uuid ->
                  new Live(
                      uuid,
                      string(object, "name"),
                      string(object, "nick"),
                      string(object, "server"),
                      string(object, "world"),
                      string(object, "locale"),
                      flag(object.get("vanished"))));
    }
  }

  public record Query(int id, List<UUID> players, List<String> names) {
    public Query {
      // Nulls are dropped before distinct and the MAX_PLAYERS cap, so 150 distinct uuids keep the
      // first 100 in order.
      players =
          players == null
              ? List.of()
              : players.stream().filter(Objects::nonNull).distinct().limit(MAX_PLAYERS).toList();
      names = distinctNames(names == null ? List.of() : names);
    }

    public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.addProperty("id", id);
      JsonArray uuids = new JsonArray();
      players.forEach(player -> uuids.add(player.toString()));
      object.add("players", uuids);
      JsonArray typed = new JsonArray();
      names.forEach(typed::add);
      object.add("names", typed);
      return object;
    }

    /**
     * Non-array players or names fields are ignored and bad entries are skipped. The result still
     * passes through the constructor, so duplicates and oversized lists from the wire are trimmed
     * too. A missing id reads as 0.
     */
    public static Optional<Query> fromJson(JsonObject object) {
      if (object == null) return Optional.empty();
      List<UUID> uuids = new ArrayList<>();
      List<String> typed = new ArrayList<>();
      JsonElement players = object.get("players");
      if (players != null && players.isJsonArray()) {
        players
            .getAsJsonArray()
            .forEach(element -> parseUuid(element).ifPresent(uuids::add));
      }
      JsonElement names = object.get("names");
      if (names != null && names.isJsonArray()) {
        names
            .getAsJsonArray()
            .forEach(
                element -> {
                  if (element.isJsonPrimitive()) typed.add(element.getAsString());
                });
      }
      return Optional.of(new Query(PlayerWire.id(object), uuids, typed));
    }

    private static List<String> distinctNames(List<String> names) {
      List<String> result = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      for (String name : names) {
        if (name == null || name.isBlank()) continue;
        String trimmed = name.trim();
        // The lowercase key is recorded even once the list is full, and the first spelling wins,
        // so " Steve", "steve", "Alex" yields Steve and Alex.
        if (seen.add(trimmed.toLowerCase(Locale.ROOT)) && result.size() < MAX_NAMES) {
          result.add(trimmed);
        }
      }
      return List.copyOf(result);
    }
  }

  public record State(String world, String nick) {
    public State {
      world = text(world);
      nick = text(nick);
    }

    public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.addProperty("world", world);
      object.addProperty("nick", nick);
      return object;
    }

    /**
     * A null object gives a State with two empty strings, since string treats it as having no
     * fields.
     */
    public static State fromJson(JsonObject object) {
      return new State(string(object, "world"), string(object, "nick"));
    }
  }

  public static JsonObject answer(int id, List<Live> players) {
    JsonObject object = new JsonObject();
    object.addProperty("id", id);
    JsonArray list = new JsonArray();
    // Only the first MAX_PLAYERS entries are written, matching the cap a Query places on requested
    // uuids.
    players.stream().limit(MAX_PLAYERS).forEach(player -> list.add(player.toJson()));
    object.add("players", list);
    return object;
  }

  /**
   * Returns an unmodifiable list. A null answer or a missing players array yields an empty list,
   * and entries without a valid uuid are dropped.
   */
  public static List<Live> players(JsonObject answer) {
    List<Live> players = new ArrayList<>();
    JsonElement list = answer == null ? null : answer.get("players");
    if (list == null || !list.isJsonArray()) return List.of();
    list
        .getAsJsonArray()
        .forEach(
            element ->
                Live.fromJson(element)
                    .ifPresent(
                        player -> {
                          players.add(player);
                        }));
    return List.copyOf(players);
  }

  /**
   * Falls back to 0 when the id is absent, not a primitive, or not parseable as an int.
   */
  public static int id(JsonObject message) {
    JsonElement id = message == null ? null : message.get("id");
    try {
      return id != null && id.isJsonPrimitive() ? id.getAsInt() : 0;
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  private static Optional<UUID> parseUuid(JsonElement element) {
    if (element == null || !element.isJsonPrimitive()) return Optional.empty();
    try {
      return Optional.of(UUID.fromString(element.getAsString()));
    } catch (IllegalArgumentException ignored) {
      return Optional.empty();
    }
  }

  private static String string(JsonObject object, String field) {
    JsonElement element = object == null ? null : object.get(field);
    return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
  }

  private static boolean flag(JsonElement element) {
    return element != null
        && element.isJsonPrimitive()
        && element.getAsJsonPrimitive().isBoolean()
        && element.getAsBoolean();
  }

  private static String text(String value) {
    return value == null ? "" : value.trim();
  }
}
