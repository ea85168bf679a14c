/*
 * Defines the wire protocol between a backend and its proxy: the Action names a call can carry,
 * the JSON framing of calls, answers and failures, and the size limits they must respect. request
 * and parseRequest frame and read a call, while answer, failure and parseAnswer do the same for
 * its reply, and the shared id ties the two together. Size checks go through bytes, which measures
 * the compact serialized UTF-8 form, and within trims a list to a byte budget so a body can stay
 * under BODY_BUDGET.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * The calls from a backend to its proxy : a plugin asking for something only the proxy can answer.
 *
 * <h3>The wire</h3>
 * <p>A message larger than {@link #MAX_BYTES} is not read. {@link #BODY_BUDGET} leaves room for the framing around
 * the body.
 *
 * <h3>The messages</h3>
 * <code>{"id": n, "action": "...", "body": {}}</code>
 * answered by {@code {"id": n, "ok": true, "body": {}}} or {@code {"id": n, "ok": false, "error": "..."}}.
 * The id correlates a call with its answer.
 */
public final class NetworkCalls {

	/** Plugin message channel carrying the calls. */
	public static final String REQUEST = "network-request";

	/** Plugin message channel carrying the answers. */
	public static final String ANSWER = "network-answer";

	/** Plugin message channel carrying network events. */
	public static final String EVENT = "network-event";

	/** Redis route carrying the calls. */
	public static final String BUS_REQUESTS = "torvaren:network";

	/** Redis route carrying the answers. */
	public static final String BUS_ANSWERS = "torvaren:network-answer";

	/** The largest message, in UTF-8 bytes, this protocol accepts. */
	public static final int MAX_BYTES = 30_000;

	/** The largest body a message may carry, leaving room for the framing around it. */
	public static final int BODY_BUDGET = 28_000;

	/** The longest error text kept. */
	public static final int MAX_ERROR = 200;

	/** The identity a call runs as when it is not one player's doing. */
	public static final UUID NOBODY = new UUID(0, 0);

	/**
	 * Throwing here keeps the class from being instantiated even by reflection, since it only
	 * holds static members.
	 */
	private NetworkCalls() {
		throw new AssertionError();
	}

	/** What can be asked of the proxy. */
	public enum Action {

		// ==================== audit ====================

		AUDIT_RECORD,
		AUDIT_LATEST,

		// ==================== maintenance ====================

		MAINTENANCE_STATE,
		MAINTENANCE_SET,

		// ==================== administration ====================

		STAFF_ALERT,
		STAFF_CHAT,
		BROADCAST,

		// ==================== moderation ====================

		/** Every report reason and punishment template the network knows, plus the claim timeout. */
		MODERATION_CATALOG,

		REPORT_FILE,
		REPORT_OPEN,
		REPORT_FIND,
		REPORT_CLAIM,
		REPORT_RELEASE,
		REPORT_CLOSE,

		/** Register a report reason with the proxy's catalog, or remove one. */
		REASON_REGISTER,
		REASON_UNREGISTER,

		/** Register a punishment template with the proxy's catalog, or remove one. */
		TEMPLATE_REGISTER,
		TEMPLATE_UNREGISTER,

		TEMPLATE_PREVIEW,
		TEMPLATE_PUNISH,

		ALTS_FIND,

		// ==================== social : clans ====================

		CLAN_LOOKUP,
		CLAN_GET,
		CLAN_FIND,
		CLAN_LIST,
		CLAN_ACT,
		CLAN_MANAGE,

		// ==================== social : votes ====================

		VOTE_SITES,
		VOTE_CAST,
		VOTE_STATS,
		VOTE_PENDING,
		VOTE_CLAIM,

		// ==================== join queue ====================

		QUEUE_JOIN,
		QUEUE_LEAVE,
		QUEUE_POSITIONS,
		QUEUE_LIST,
		QUEUE_MANAGE,

		// ==================== cross-server join-me ====================

		JOINME_CHECK,
		JOINME_CREATE,
		JOINME_LIST,
		JOINME_FIND,
		JOINME_JOIN,
		JOINME_CANCEL,
		JOINME_PREVIEW;

		/** The action's wire form : its name in lower case, with dashes. */
		public String id() {
			// AUDIT_RECORD becomes audit-record; byId reverses this by comparing against each
			// constant's id.
			return name().toLowerCase(Locale.ROOT).replace('_', '-');
		}

		/** The action with this wire form, if there is one. */
		public static Optional<Action> byId(final String id) {
			// A null id yields nothing instead of failing in the comparison below.
			if (id == null) {
				return Optional.empty();
			}

			// A linear scan over every constant with an exact, case-sensitive match, so
			// AUDIT-RECORD or audit_record finds nothing.
			for (final Action action : values()) {
				if (action.id().equals(id)) {
					return Optional.of(action);
				}
			}

			return Optional.empty();
		}
	}

	/** A call read from the wire. */
	public record Request(int id, Action action, JsonObject body) {
	}

	/** A call's answer. */
	public record Answer(int id, boolean ok, String error, JsonObject body) {
	}

	/**
	 * Frames a call.
	 *
	 * @param id     the call's id
	 * @param action what is asked
	 * @param body   what is asked with it
	 * @return the json message
	 */
	public static JsonObject request(final int id, final Action action, final JsonObject body) {
		final JsonObject message = new JsonObject();

		message.addProperty("id", id);
		message.addProperty("action", action.id());
		// A null body is framed as an empty object; request does not check the message size
		// itself.
		message.add("body", body == null ? new JsonObject() : body);

		return message;
	}

	/**
	 * Reads a call.
	 *
	 * @return the request, or nothing for a message that is no call
	 */
	public static Optional<Request> parseRequest(final JsonObject message) {
		// Unlike parseAnswer, a call is size-checked on reading: a message over MAX_BYTES is
		// dropped before any field is looked at.
		if (message == null || !fits(message)) {
			return Optional.empty();
		}

		final int id = id(message);
		final Optional<Action> action = Action.byId(text(message.get("action")));
		final JsonElement body = message.get("body");

		// The && binds first, so this rejects a body that is present but not an object, while a
		// missing body is allowed and becomes an empty object below; ids of 0 or less cover what
		// id() returns for a missing or non-int id.
		if (id <= 0 || action.isEmpty() || body != null && !body.isJsonObject()) {
			return Optional.empty();
		}

		return Optional.of(new Request(id, action.get(), body == null ? new JsonObject() : body.getAsJsonObject()));
	}

	/**
	 * Frames an answer.
	 *
	 * <p>An answer that does not fit is replaced by a failure saying so, so the caller is never left waiting on an
	 * answer too large to send.
	 *
	 * @param id   the call's id
	 * @param body what was answered
	 * @return the json message
	 */
	public static JsonObject answer(final int id, final JsonObject body) {
		final JsonObject message = new JsonObject();

		message.addProperty("id", id);
		message.addProperty("ok", true);
		message.add("body", body == null ? new JsonObject() : body);

		// Checked after framing, so the id and the ok flag count towards MAX_BYTES; the
		// replacement failure carries the same id.
		if (!fits(message)) {
			return failure(id, "the answer is too large");
		}

		return message;
	}

	/**
	 * Frames a failure.
	 *
	 * @param id    the call's id
	 * @param error why it failed
	 * @return the json message
	 */
	public static JsonObject failure(final int id, final String error) {
		final JsonObject message = new JsonObject();

		message.addProperty("id", id);
		message.addProperty("ok", false);

		// A null or blank error becomes failed, and longer text is cut to MAX_ERROR chars, counted
		// in UTF-16 units, not bytes, so a 250-char error keeps its first 200.
		final String text = error == null || error.isBlank() ? "failed" : error;
		message.addProperty("error", text.length() > MAX_ERROR ? text.substring(0, MAX_ERROR) : text);

		return message;
	}

	/**
	 * Reads an answer.
	 *
	 * @return the answer, or nothing for a message that is no answer
	 */
	public static Optional<Answer> parseAnswer(final JsonObject message) {
		if (message == null) {
			return Optional.empty();
		}

		// Answers are not size-checked here; only the id rule applies, so any message with a
		// positive int id parses as an answer.
		final int id = id(message);

		if (id <= 0) {
			return Optional.empty();
		}

		final JsonElement ok = message.get("ok");
		// Only a JSON boolean true counts: the string true, the number 1 or a missing ok all read
		// as a failure.
		final boolean success = ok != null && ok.isJsonPrimitive() && ok.getAsJsonPrimitive().isBoolean() && ok.getAsBoolean();
		final JsonElement body = message.get("body");

		return Optional.of(new Answer(
			id,
			success,
			success ? "" : text(message.get("error")),
			body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject()
		));
	}

	/** How large a piece of json is once serialized, in UTF-8 bytes. */
	public static int bytes(final JsonElement element) {
		// Measures the compact form Gson's toString produces, with multi-byte characters counted
		// at their UTF-8 length, so é counts as two.
		return element.toString().getBytes(StandardCharsets.UTF_8).length;
	}

	/** Whether a piece of json fits within {@link #MAX_BYTES}. */
	public static boolean fits(final JsonElement element) {
		return bytes(element) <= MAX_BYTES;
	}

	/**
	 * The leading items of a list that fit within a budget.
	 *
	 * <p>No item is truncated : the first one that does not fit and everything after it are left out.
	 *
	 * @param items  the items
	 * @param budget how much room the serialized list gets
	 * @return the items that fit, whole and in their original order
	 */
	public static JsonArray within(final JsonArray items, final int budget) {
		final JsonArray kept = new JsonArray();
		// Worked case with budget 12: items "ab" and "cd" each serialize to 4 bytes and cost 5
		// with a separator; the first takes used from 2 to 7, the second reaches 12, which is not
		// over, so both are kept, and a third would make 17 and stop the loop. The last kept item
		// is charged a separator too, so the real array is one byte under the final used.
		int used = 2; // the brackets

		for (final JsonElement item : items) {
			final int size = NetworkCalls.bytes(item) + 1; // the item and its separator

			// Stopping at the first misfit, rather than skipping it, keeps the result a prefix of
			// the input.
			if (used + size > budget) {
				break;
			}

			kept.add(item);
			used += size;
		}

		return kept;
	}

	/** The id a message carries, or 0 when it carries none that is an int. */
	public static int id(final JsonObject message) {
		final JsonElement id = message.get("id");

		// Anything but a JSON number, a numeric string included, gives 0, which both parsers
		// reject.
		if (id == null || !id.isJsonPrimitive() || !id.getAsJsonPrimitive().isNumber()) {
			return 0;
		}

		try {
			return id.getAsInt();
		} catch (final NumberFormatException tooBig) {
			return 0;
		}
	}

	/** A piece of a message read as text, or an empty string for what is not a primitive. */
	public static String text(final JsonElement element) {
		// Numbers and booleans come back as their text, so an action sent as a number is compared
		// as digits and matches no action.
		return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
	}
}
