/*
 * Keeps this server's view of the network's report reasons, punishment templates and claim
 * timeout, fetched from the proxy through a ProxyLink and merged with what this plugin registered.
 * Every read first calls refreshWhenStale, which starts a fetch without waiting for it, so a read
 * returns the copy on hand, which is empty until the first answer arrives. refresh hands the
 * answer to apply, which swaps the fetched lists in and re-sends any own entry the proxy no longer
 * lists. Writes update the own maps under the object's lock and then send the change, and a proxy
 * refusal removes the entry locally again.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.torvaren.api.moderation.PunishmentTemplate;
import net.torvaren.api.moderation.ReportReason;

/**
 * The network-wide moderation catalog as seen from this server.
 * <p>
 * Report reasons and punishment templates are fetched from the proxy and merged with the ones this plugin registers.
 * A registration is sent to the proxy, and re-sent whenever a fetched catalog no longer contains it.
 */
public final class ModerationCatalog {

	/** Claim window used until the proxy sends another one. */
	public static final Duration DEFAULT_CLAIM = Duration.ofMinutes(10);

	/** How long a fetched copy is trusted before the next read refetches. */
	public static final long MAX_AGE_MILLIS = 60_000;

	private final ProxyLink link;
	private final Clock clock;
	/**
	 * Set while a fetch is in flight so that refresh runs at most one at a time; cleared in
	 * refresh's handle stage whatever the outcome.
	 */
	private final AtomicBoolean refreshing = new AtomicBoolean();

	/*
	 * What this plugin registered.
	 *
	 * Kept locally, and sent again when a fetched catalog no longer knows them.
	 */
	private final Map<String, ReportReason> ownReasons = new LinkedHashMap<>();
	/**
	 * Both own maps are guarded by this object's lock, and their insertion order makes merged
	 * append own entries in registration order.
	 */
	private final Map<String, PunishmentTemplate> ownTemplates = new LinkedHashMap<>();

	/**
	 * The fetched lists are always replaced whole and never changed in place, so a read can merge
	 * them without copying first.
	 */
	private volatile List<ReportReason> reasons = List.of();
	private volatile List<PunishmentTemplate> templates = List.of();
	/**
	 * Read without the lock by claimTimeout(); apply never sets it below zero.
	 */
	private volatile Duration claimTimeout = DEFAULT_CLAIM;
	/**
	 * The clock time at which the last fetch started, not when it answered, so stale() counts the
	 * window from the request.
	 */
	private volatile long fetchedAt;

	/** Whether a fetch is under way or succeeded; cleared when one fails. */
	private volatile boolean loaded;

	/**
	 * @param link  the link to the proxy
	 * @param clock when "now" is, so the freshness window can be tested
	 */
	public ModerationCatalog(final ProxyLink link, final Clock clock) {
		this.link = link;
		this.clock = clock;
	}

	// ==================== reads ====================

	/**
	 * The network's report reasons, plus the ones this plugin registered that the network does not know yet.
	 *
	 * @return an immutable list
	 */
	public List<ReportReason> reasons() {
		// This does not wait for the fetch it may start, so this read still merges the previous
		// copy.
		refreshWhenStale();
		synchronized (this) {
			return merged(reasons, ownReasons, ReportReason::id);
		}
	}

	/** The network's punishment templates, plus this plugin's not-yet-seen ones. */
	public List<PunishmentTemplate> templates() {
		refreshWhenStale();
		synchronized (this) {
			return merged(templates, ownTemplates, PunishmentTemplate::id);
		}
	}

	/** How long a claim on a report lasts. */
	public Duration claimTimeout() {
		refreshWhenStale();
		return claimTimeout;
	}

	// ==================== writes ====================

	/**
	 * Registers a report reason with the network.
	 * <p>
	 * Kept locally and sent to the proxy; forgotten again if the proxy refuses it.
	 */
	public void registerReason(final ReportReason reason) {
		synchronized (this) {
			// The entry is kept before the send so reads show it at once through merged, before
			// the proxy has even answered.
			ownReasons.put(reason.id(), reason);
		}

		send(NetworkCalls.Action.REASON_REGISTER, "reason", ApiJson.tree(reason), () -> forgetReason(reason.id()));
	}

	/** Unregisters a report reason. */
	public void unregisterReason(final String id) {
		synchronized (this) {
			ownReasons.remove(id);
			// Also dropped from the fetched copy so reads stop showing it before the next fetch;
			// there is no refusal handler, so the local removal stands whatever the proxy answers.
			reasons = reasons.stream().filter(reason -> !reason.id().equals(id)).toList();
		}

		send(NetworkCalls.Action.REASON_UNREGISTER, "id", new JsonPrimitive(id), () -> {});
	}

	/** Registers a punishment template with the network. */
	public void registerTemplate(final PunishmentTemplate template) {
		synchronized (this) {
			ownTemplates.put(template.id(), template);
		}

		send(NetworkCalls.Action.TEMPLATE_REGISTER, "template", ApiJson.tree(template), () -> forgetTemplate(template.id()));
	}

	/** Unregisters a punishment template. */
	public void unregisterTemplate(final String id) {
		synchronized (this) {
			ownTemplates.remove(id);
			templates = templates.stream().filter(template -> !template.id().equals(id)).toList();
		}

		send(NetworkCalls.Action.TEMPLATE_UNREGISTER, "id", new JsonPrimitive(id), () -> {});
	}

	// ==================== synchronization ====================

	/** Whether the shown copy is missing or older than {@link #MAX_AGE_MILLIS}. */
	public boolean stale() {
		// Worked case: fetchedAt 1,000 and clock 61,000 give 60,000, which is not below
		// MAX_AGE_MILLIS, so the copy is stale.
		return !loaded || clock.millis() - fetchedAt >= MAX_AGE_MILLIS;
	}

	/** Refetches when the copy is stale. */
	public void refreshWhenStale() {
		if (stale()) {
			refresh();
		}
	}

	/**
	 * Refetches the catalog, unless a fetch is already under way.
	 *
	 * @return a future completed once the fetch is over, whether it succeeded or not
	 */
	public CompletableFuture<Void> refresh() {
		// A caller that loses the race gets an already completed future, not the future of the
		// fetch under way.
		if (!refreshing.compareAndSet(false, true)) {
			return CompletableFuture.completedFuture(null);
		}

		// Setting loaded and the start time before the call makes stale() false during the fetch,
		// so reads in the meantime do not start another fetch.
		fetchedAt = clock.millis();
		loaded = true;

		return call(NetworkCalls.Action.MODERATION_CATALOG, new JsonObject())
			.thenAccept(this::apply)
			.handle((done, error) -> {
				refreshing.set(false);

				// The handle stage swallows the error, so the returned future always completes
				// normally; an exception thrown inside apply also lands here.
				if (error != null) {
					loaded = false; // refetch at the next read rather than trust the stale copy for another window
				}

				return (Void) null;
			});
	}

	/**
	 * Replaces the shown copy with an answer and registers again whatever the plugin had and the catalog no longer has.
	 * <p>
	 * A reloaded or restarted proxy forgets what each plugin registered. Re-sending it here keeps a plugin's reasons and
	 * templates known to the network without the plugin doing anything.
	 */
	void apply(final JsonObject body) {
		final List<ReportReason> fetchedReasons = ApiJson.list(body.get("reasons"), ReportReason.class);
		final List<PunishmentTemplate> fetchedTemplates = ApiJson.list(body.get("template-list"), PunishmentTemplate.class);
		final long claimMillis = ApiJson.longNumber(body, "claim-millis", DEFAULT_CLAIM.toMillis());
		final List<ReportReason> missingReasons;
		final List<PunishmentTemplate> missingTemplates;

		synchronized (this) {
			reasons = fetchedReasons;
			templates = fetchedTemplates;
			// Zero or negative millis become Duration.ZERO, so -5 gives ZERO and 90000 gives 90
			// seconds.
			claimTimeout = claimMillis > 0 ? Duration.ofMillis(claimMillis) : Duration.ZERO;
			// Computed under the same lock as the swap, so the list of entries to re-send matches
			// the lists just stored.
			missingReasons = missing(ownReasons, fetchedReasons, ReportReason::id);
			missingTemplates = missing(ownTemplates, fetchedTemplates, PunishmentTemplate::id);
		}

		// Sends run after the lock is released, and each re-sent entry keeps its refusal handler,
		// so a proxy that now refuses it makes this plugin forget it.
		missingReasons.forEach(reason -> send(NetworkCalls.Action.REASON_REGISTER, "reason", ApiJson.tree(reason), () -> forgetReason(reason.id())));
		missingTemplates.forEach(template -> send(NetworkCalls.Action.TEMPLATE_REGISTER, "template", ApiJson.tree(template), () -> forgetTemplate(template.id())));
	}

	// ==================== internals ====================

	/** Sends one call, running {@code refused} when the proxy answers with a refusal. */
	private void send(final NetworkCalls.Action action, final String key, final JsonElement value, final Runnable refused) {
		final JsonObject body = new JsonObject();
		body.add(key, value);

		call(action, body).whenComplete((answer, error) -> {
			// Only a refusal the proxy answered removes the entry; a timeout or a call that never
			// left keeps it, so the next apply re-sends it if the catalog still lacks it.
			if (error != null && refusedByProxy(error)) {
				refused.run();
			}
		});
	}

	/** Calls the proxy, turning a call that throws into a failed future. */
	private CompletableFuture<JsonObject> call(final NetworkCalls.Action action, final JsonObject body) {
		// A link that throws instead of returning a failed future is turned into one, so send and
		// refresh handle every failure through the future.
		try {
			return link.call(action, body);
		} catch (final RuntimeException noLink) {
			return CompletableFuture.failedFuture(noLink);
		}
	}

	private synchronized void forgetReason(final String id) {
		ownReasons.remove(id);
	}

	private synchronized void forgetTemplate(final String id) {
		ownTemplates.remove(id);
	}

	/** Whether the proxy answered and refused, as opposed to never answering at all. */
	private static boolean refusedByProxy(final Throwable error) {
		Throwable cause = error;

		// Walks the cause chain, so a RemoteCallException wrapped in a CompletionException, as
		// PendingCalls produces for refusals, still counts.
		while (cause != null && !(cause instanceof RemoteCallException)) {
			cause = cause.getCause();
		}

		return cause != null;
	}

	/**
	 * The fetched catalog plus the plugin's own entries whose id it does not contain.
	 * The fetched entry wins when both have one.
	 */
	private static <T> List<T> merged(final List<T> fetched, final Map<String, T> own, final Function<T, String> id) {
		// Example: fetched [a, b] and own {b, c} give [a, b, c], with b taken from the fetched
		// list.
		final Set<String> known = fetched.stream().map(id).collect(Collectors.toSet());
		final List<T> all = new ArrayList<>(fetched);

		own.values().stream().filter(value -> !known.contains(id.apply(value))).forEach(all::add);

		return List.copyOf(all);
	}

	/** The plugin's own entries the fetched catalog does not contain. */
	private static <T> List<T> missing(final Map<String, T> own, final List<T> fetched, final Function<T, String> id) {
		// Example: own {b, c} against fetched [a, b] gives [c], which apply registers again.
		final Set<String> known = fetched.stream().map(id).collect(Collectors.toSet());

		return own.values().stream().filter(value -> !known.contains(id.apply(value))).toList();
	}
}
