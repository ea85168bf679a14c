/*
 * Abstraction over how a backend reaches its proxy, with call(action, body, carrier) as the one
 * method to implement. The convenience overloads route through it with a null carrier. orNoRoute
 * and noRoute let a caller substitute a local answer only when a call never left because there was
 * no route.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * A link to the proxy : asking it for something only it can answer.
 */
@FunctionalInterface
public interface ProxyLink {

	/**
	 * Asks a question of the proxy, without a carrier.
	 *
	 * @param action what is asked
	 * @param body   what is asked with it
	 * @return the answer, or a failed future
	 */
	default CompletableFuture<JsonObject> call(final NetworkCalls.Action action, final JsonObject body) {
		// A null carrier leaves the choice of route to the implementation.
		return call(action, body, null);
	}

	/**
	 * Asks a question of the proxy.
	 *
	 * @param action  what is asked
	 * @param body    what is asked with it
	 * @param carrier a player to send the call through, or null
	 * @return the answer, or a failed future
	 */
	CompletableFuture<JsonObject> call(NetworkCalls.Action action, JsonObject body, UUID carrier);

	/**
	 * Asks a question on behalf of a player. By default the player is ignored and the call goes without a carrier.
	 *
	 * @param carrier who asks
	 * @param action  what is asked
	 * @param body    what is asked with it
	 * @return the answer, or a failed future
	 */
	default CompletableFuture<JsonObject> callAs(final UUID carrier, final NetworkCalls.Action action, final JsonObject body) {
		// The default drops the carrier, so only an implementation that overrides this sends
		// through the given player.
		return call(action, body, null);
	}

	/**
	 * Falls back to another call when the first one could not be sent at all.
	 *
	 * @param remote   the call tried first
	 * @param fallback the call made instead, asked only when {@code remote} failed with {@link NoRouteException}
	 * @param <T>      what both of them answer
	 * @return the answer of either, or a failed future
	 */
	static <T> CompletableFuture<T> orNoRoute(final CompletableFuture<T> remote, final Supplier<CompletableFuture<T>> fallback) {
		// Any failure other than a NoRouteException, such as a timeout or a refusal, is passed on
		// unchanged, and the fallback supplier is never invoked for it.
		return remote.exceptionallyCompose(error -> noRoute(error)
			? fallback.get()
			: CompletableFuture.<T>failedFuture(error));
	}

	/**
	 * Whether a call never left : the failure, once unwrapped from its {@link CompletionException}s, is a
	 * {@link NoRouteException}.
	 *
	 * @param error what came back
	 * @return whether it was the call never being sent
	 */
	static boolean noRoute(Throwable error) {
		// Only CompletionException layers are unwrapped: CompletionException(NoRouteException)
		// gives true, while a NoRouteException wrapped in another exception type gives false.
		while (error instanceof CompletionException && error.getCause() != null) {
			error = error.getCause();
		}

		return error instanceof NoRouteException;
	}
}
