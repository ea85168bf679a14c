/*
 * Failure raised when a call has neither an online player nor a message bus to carry it.
 */
package net.torvaren.shared.network;

/**
 * Nowhere to send a call to : no player online on this server to carry it, and no message bus.
 */
public final class NoRouteException extends RuntimeException {

	public NoRouteException() {
		super("no player online on this server to carry the request and no Redis message bus");
	}
}
