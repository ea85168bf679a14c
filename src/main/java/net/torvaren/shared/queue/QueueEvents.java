/*
 * Turns the four queue event records into flat JSON messages tagged by an "event" kind, and
 * rebuilds the records from such messages. encode dispatches on the event's runtime type and
 * returns empty for any other event. decode first checks the kind prefix, then requires a
 * parseable target, then switches on the exact kind. Target, player and party go through head and
 * QueueCodec, so both directions must agree on those keys.
 */
package net.torvaren.shared.queue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.queue.QueueJoinedEvent;
import net.torvaren.api.queue.QueueLeftEvent;
import net.torvaren.api.queue.QueuePausedEvent;
import net.torvaren.api.queue.QueueSentEvent;
import net.torvaren.api.queue.QueueTarget;

/**
 * Wire format of the {@link TorvarenEvent}s the queue raises.
 *
 * <h2>The kinds</h2>
 *
 * <table>
 *   <caption>The wire kinds this module encodes</caption>
 *   <tr><th>Event</th><th>Wire kind</th></tr>
 *   <tr><td>{@link QueueJoinedEvent}</td><td>{@code queue-joined}</td></tr>
 *   <tr><td>{@link QueueLeftEvent}</td><td>{@code queue-left}</td></tr>
 *   <tr><td>{@link QueueSentEvent}</td><td>{@code queue-sent}</td></tr>
 *   <tr><td>{@link QueuePausedEvent}</td><td>{@code queue-paused}</td></tr>
 * </table>
 */
public final class QueueEvents {

  /** The prefix every queue event kind carries, and the test {@code decode} makes first. */
  public static final String PREFIX = "queue-";

  /**
   * These are compile-time constants, which is what lets decode use them as string case labels.
   */
  static final String JOINED = PREFIX + "joined";
  static final String LEFT = PREFIX + "left";
  static final String SENT = PREFIX + "sent";
  static final String PAUSED = PREFIX + "paused";

  private QueueEvents() {
    throw new AssertionError();
  }

  /** The wire message for {@code event}, or empty when it is not a queue event. */
  public static Optional<JsonObject> encode(TorvarenEvent event) {
    JsonObject message = new JsonObject();
    // Pattern switch on the runtime type; the default branch returns early, so no message without
    // an event key is ever produced.
    switch (event) {
      case QueueJoinedEvent joined -> {
        message.addProperty("event", JOINED);
        head(message, joined.target(), joined.player());
        message.add("party", QueueCodec.uuids(joined.party()));
        message.addProperty("position", joined.position());
        message.addProperty("size", joined.size());
      }
      case QueueLeftEvent left -> {
        message.addProperty("event", LEFT);
        head(message, left.target(), left.player());
        message.add("party", QueueCodec.uuids(left.party()));
        message.addProperty("reason", left.reason().id());
        message.addProperty("size", left.size());
      }
      case QueueSentEvent sent -> {
        message.addProperty("event", SENT);
        head(message, sent.target(), sent.player());
        message.add("party", QueueCodec.uuids(sent.party()));
        message.addProperty("server", sent.server());
        message.addProperty("waited", sent.waitedMillis());
        message.addProperty("size", sent.size());
      }
      // The pause event carries no player or party, so head is not used and decode reads neither.
      case QueuePausedEvent paused -> {
        message.addProperty("event", PAUSED);
        message.addProperty("target", paused.target().id());
        message.addProperty("paused", paused.paused());
        message.addProperty("actor", paused.actor());
      }
      default -> {
        return Optional.empty();
      }
    }
    return Optional.of(message);
  }

  /**
   * The event in {@code message}, or empty when the kind is unknown or the message is
   * malformed; nothing is thrown.
   */
  public static Optional<TorvarenEvent> decode(JsonObject message) {
    // Any RuntimeException is absorbed, including the NullPointerException from a null message and
    // failures from UUID parsing or Gson conversions, so callers always get an Optional.
    try {
      String event = QueueCodec.text(message.get("event"));
      // Messages of other kinds fail this prefix test and come back empty before any other field
      // is read.
      if (!event.startsWith(PREFIX)) return Optional.empty();
      Optional<QueueTarget> target = QueueCodec.target(message.get("target"));
      // Every kind, the pause event included, is rejected without a target.
      if (target.isEmpty()) return Optional.empty();
      TorvarenEvent result =
          switch (event) {
            case JOINED ->
                new QueueJoinedEvent(
                    target.get(),
                    player(message),
                    QueueCodec.uuids(message.get("party")),
                    number(message.get("position")),
                    number(message.get("size")));
            case LEFT ->
                new QueueLeftEvent(
                    target.get(),
                    player(message),
                    QueueCodec.uuids(message.get("party")),
                    QueueLeftEvent.Reason.byId(QueueCodec.text(message.get("reason")))
                        .orElse(QueueLeftEvent.Reason.LEFT),
                    number(message.get("size")));
            // The constructor takes the server before the player, the reverse of the order encode
            // writes them.
            case SENT ->
                new QueueSentEvent(
                    target.get(),
                    QueueCodec.text(message.get("server")),
                    player(message),
                    QueueCodec.uuids(message.get("party")),
                    longNumber(message.get("waited")),
                    number(message.get("size")));
            case PAUSED ->
                new QueuePausedEvent(
                    target.get(),
                    message.has("paused") && message.get("paused").getAsBoolean(),
                    QueueCodec.text(message.get("actor")));
            // A queue- kind this class does not know yields null and therefore empty.
            default -> null;
          };
      return Optional.ofNullable(result);
    } catch (RuntimeException malformed) {
      return Optional.empty();
    }
  }

  private static void head(JsonObject message, QueueTarget target, UUID player) {
    message.addProperty("target", target.id());
    message.addProperty("player", player.toString());
  }

  private static UUID player(JsonObject message) {
    return UUID.fromString(QueueCodec.text(message.get("player")));
  }

  /**
   * Looser than QueueCodec's number: any primitive is converted, so the string "5" reads as 5 and
   * a non-numeric string throws, which decode turns into an empty result.
   */
  private static int number(JsonElement element) {
    return element != null && element.isJsonPrimitive() ? element.getAsInt() : 0;
  }

  private static long longNumber(JsonElement element) {
    return element != null && element.isJsonPrimitive() ? element.getAsLong() : 0L;
  }
}
