/* Stand-in for Paper's PlayerConnection: a client connection before the player is in the game. */
package io.papermc.paper.connection;

public interface PlayerConnection {
}
