/*
 * Turns the network's shared events into JSON messages and back for sending across servers. encode
 * tests the event against each known kind in a fixed order, hands queue events to QueueEvents and
 * anything left over to ClanEvents, and drops any result larger than NetworkCalls.MAX_BYTES.
 * decode dispatches on the event field, sends clan- and queue- prefixed names to the same codecs,
 * and turns any exception while reading into an empty result.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;

import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.joinme.JoinMeCreatedEvent;
import net.torvaren.api.joinme.JoinMeExpiredEvent;
import net.torvaren.api.moderation.Report;
import net.torvaren.api.moderation.ReportFiledEvent;
import net.torvaren.api.reward.Vote;
import net.torvaren.api.reward.VoteReceivedEvent;
import net.torvaren.shared.joinme.JoinMeCodec;
import net.torvaren.shared.queue.QueueEvents;
import net.torvaren.shared.social.ClanEvents;

/**
 * Encoder and decoder of the events spread across the network.
 *
 * <p>An event whose message does not fit within {@link NetworkCalls#MAX_BYTES} is not encoded at all : no trimmed copy
 * is sent, except for a report, which is sent without its chat when that makes it fit.
 */
public final class NetworkEvents {

	/** The event's wire name for a filed report. */
	public static final String REPORT_FILED = "report-filed";

	/** The event's wire name for a counted vote. */
	public static final String VOTE_RECEIVED = "vote-received";

	/** The event's wire name for a created join-me. */
	public static final String JOINME_CREATED = "joinme-created";

	/** The event's wire name for an expired join-me. */
	public static final String JOINME_EXPIRED = "joinme-expired";

	/**
	 * Throwing keeps this static holder from being instantiated even by reflection.
	 */
	private NetworkEvents() {
		throw new AssertionError();
	}

	/**
	 * Encodes an event.
	 *
	 * @param event the event
	 * @return the message to carry it when it is one of the network's and fits, nothing otherwise
	 */
	public static Optional<JsonObject> encode(final TorvarenEvent event) {
		if (event instanceof final ReportFiledEvent filed) {
			JsonObject message = message(REPORT_FILED, filed.report());

			/*
			 * A report too large to send goes without its chat rather than not at all.
			 */
			if (!NetworkCalls.fits(message)) {
				// The second attempt rebuilds the whole message from a copy without chat; if that
				// still exceeds the limit, the report is not sent at all.
				message = message(REPORT_FILED, withoutChat(filed.report()));
			}

			return NetworkCalls.fits(message) ? Optional.of(message) : Optional.empty();
		}

		if (event instanceof final VoteReceivedEvent received) {
			final JsonObject message = new JsonObject();

			message.addProperty("event", VOTE_RECEIVED);
			message.add("vote", ApiJson.tree(received.vote()));

			return NetworkCalls.fits(message) ? Optional.of(message) : Optional.empty();
		}

		// Queue events are encoded by their own codec.
		final Optional<JsonObject> queueMessage = QueueEvents.encode(event);

		if (queueMessage.isPresent()) {
			// A queue event too large to send yields nothing here and does not fall through to the
			// checks below.
			return queueMessage.filter(NetworkCalls::fits);
		}

		if (event instanceof final JoinMeCreatedEvent created) {
			final JsonObject message = new JsonObject();

			message.addProperty("event", JOINME_CREATED);
			message.add("joinme", JoinMeCodec.encode(created.joinMe()));

			return NetworkCalls.fits(message) ? Optional.of(message) : Optional.empty();
		}

		if (event instanceof final JoinMeExpiredEvent expired) {
			final JsonObject message = new JsonObject();

			message.addProperty("event", JOINME_EXPIRED);
			message.add("joinme", JoinMeCodec.encode(expired.joinMe()));
			// The expiry reason travels as its id, which decode maps back with Reason.byId.
			message.addProperty("reason", expired.reason().id());

			return NetworkCalls.fits(message) ? Optional.of(message) : Optional.empty();
		}

		// Whatever is left is handed to the clan codec.
		return ClanEvents.encode(event).filter(NetworkCalls::fits);
	}

	/**
	 * Decodes a message.
	 *
	 * @param message what the bus carried
	 * @return the event it carried, nothing for a message that carries none or cannot be read
	 */
	public static Optional<TorvarenEvent> decode(final JsonObject message) {
		if (message == null) {
			return Optional.empty();
		}

		try {
			// A missing or non-primitive event field reads as the empty string, which matches no
			// name and no prefix, so such a message yields nothing.
			final String event = NetworkCalls.text(message.get("event"));

			if (REPORT_FILED.equals(event)) {
				// ApiJson.read runs inside the try, so a report or vote that cannot be read ends
				// in the catch and yields no event.
				return Optional.of(new ReportFiledEvent(ApiJson.read(message.get("report"), Report.class)));
			}

			// Any event name starting with clan- goes to the clan codec, which decides for itself
			// whether it knows the name.
			if (NetworkCalls.text(message.get("event")).startsWith("clan-")) {
				return ClanEvents.decode(message);
			}

			if (VOTE_RECEIVED.equals(event)) {
				return Optional.of(new VoteReceivedEvent(ApiJson.read(message.get("vote"), Vote.class)));
			}

			if (NetworkCalls.text(message.get("event")).startsWith("queue-")) {
				return QueueEvents.decode(message);
			}

			/*
			 * A join-me the codec cannot read yields no event.
			 */
			if (JOINME_CREATED.equals(event)) {
				return JoinMeCodec.joinMe(message.get("joinme")).map(JoinMeCreatedEvent::new);
			}

			if (JOINME_EXPIRED.equals(event)) {
				// The cast widens the mapped type to match the return type; an unknown or missing
				// reason id falls back to EXPIRED.
				return JoinMeCodec.joinMe(message.get("joinme")).map(joinMe -> (TorvarenEvent) new JoinMeExpiredEvent(
					joinMe,
					JoinMeExpiredEvent.Reason.byId(NetworkCalls.text(message.get("reason"))).orElse(JoinMeExpiredEvent.Reason.EXPIRED)
				));
			}

			return Optional.empty();
		} catch (final RuntimeException malformed) {
			return Optional.empty(); // a message that cannot be read is treated as no event
		}
	}

	/** Frames a report. */
	private static JsonObject message(final String name, final Report report) {
		final JsonObject message = new JsonObject();

		message.addProperty("event", name);
		message.add("report", ApiJson.tree(report));

		return message;
	}

	/** A copy of the report with its chat dropped. */
	private static Report withoutChat(final Report report) {
		// Arguments go in the Report constructor's order, with the chat list replaced by an empty
		// one and every other field passed through unchanged.
		return new Report(
			report.id(), report.target(), report.targetName(), report.shownName(), report.server(), report.context(),
			report.reporters(), List.of(), report.createdAt(), report.holder(), report.claimedAt(),
			report.open(), report.closedBy(), report.closedAt(), report.verdict()
		);
	}
}
