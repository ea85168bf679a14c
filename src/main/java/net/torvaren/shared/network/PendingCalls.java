/*
 * Tracks calls sent to the proxy until their answers arrive. open hands out a positive id and a
 * future and registers them under the call's route. complete, fail and forget remove the entry
 * before settling its future, and any completion, a timeout included, removes it too, so a late
 * answer finds nothing.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The calls sent out and waiting for an answer that may never come.
 *
 * <p>Each call takes an {@code int} id and a future. The future is completed by the answer carrying the id, failed
 * when the proxy refused, or failed when nobody answers in time.
 */
public final class PendingCalls {

	/** The route of a call sent on the bus rather than through a player. */
	public static final String BUS = "bus";

	/** What a call was given. */
	public record Ticket(int id, CompletableFuture<JsonObject> future) {
	}

	/** One call not yet answered. */
	private record Pending(String route, CompletableFuture<JsonObject> future) {
	}

	private final AtomicInteger ids = new AtomicInteger();
	/**
	 * A concurrent map, because calls are opened, answered and timed out from different threads.
	 */
	private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
	private final long timeoutMillis;

	public PendingCalls(final long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Gives a call its id, and remembers its future until an answer comes.
	 *
	 * <p>The future fails with {@link java.util.concurrent.TimeoutException} when nobody answers, and is forgotten
	 * then : a late answer does not complete it.
	 *
	 * @param route where the call went ({@value BUS} when it went on the bus), so {@link #forget} finds it when that
	 *              carrier leaves
	 * @return the id to send with the call, and the future the answer completes
	 */
	public Ticket open(final String route) {
		// Ids count 1, 2 and so on up to Integer.MAX_VALUE and then start again at 1, never
		// reaching 0 or below, which the parsers would reject.
		final int id = this.ids.updateAndGet(current -> current >= Integer.MAX_VALUE ? 1 : current + 1);
		final CompletableFuture<JsonObject> future = new CompletableFuture<>();

		// Registered before the timeout is armed, so an answer that comes back at once already
		// finds its entry.
		this.pending.put(id, new Pending(route, future));
		// orTimeout completes this same future with a TimeoutException, and the cleanup runs on
		// every outcome, so no finished call stays in the map.
		future.orTimeout(this.timeoutMillis, TimeUnit.MILLISECONDS)
			.whenComplete((body, error) -> this.pending.remove(id));

		return new Ticket(id, future);
	}

	/**
	 * Completes the call with this id, with the answer's body or its error.
	 *
	 * <p>An answer arriving on another route than the one the call left on completes nothing.
	 *
	 * @param route  the carrier the answer came in on
	 * @param answer what came back
	 * @return whether the answer was waited for on this route
	 */
	public boolean complete(final String route, final NetworkCalls.Answer answer) {
		final Pending waiting = this.pending.get(answer.id());

		// Matching the route keeps an answer that arrives through one carrier from completing a
		// call sent through another.
		if (waiting == null || !waiting.route().equals(route)) {
			return false;
		}

		// The conditional remove lets only one of a racing answer or fail settle the future; the
		// one that loses returns false.
		if (!this.pending.remove(answer.id(), waiting)) {
			return false;
		}

		if (answer.ok()) {
			waiting.future().complete(answer.body());
		} else {
			// Refusals become RemoteCallException, which ModerationCatalog checks to tell a
			// refusal apart from a lost call.
			waiting.future().completeExceptionally(new RemoteCallException(answer.error()));
		}

		return true;
	}

	/**
	 * Fails the call with this id.
	 *
	 * @param id    the call's id
	 * @param error why
	 */
	public void fail(final int id, final Throwable error) {
		final Pending waiting = this.pending.remove(id);

		if (waiting != null) {
			waiting.future().completeExceptionally(error);
		}
	}

	/**
	 * Fails every call waiting on this carrier.
	 *
	 * @param route the carrier that is gone
	 */
	public void forget(final String route) {
		this.pending.entrySet().removeIf(entry -> {
			if (!entry.getValue().route().equals(route)) {
				return false;
			}

			// Removing inside removeIf drops the entry and fails its future in one pass, and the
			// future's own cleanup then finds nothing left to remove.
			entry.getValue().future().completeExceptionally(new IllegalStateException("the carrier left"));
			return true;
		});
	}

	/** Calls still waiting for an answer. */
	public int size() {
		return this.pending.size();
	}
}
