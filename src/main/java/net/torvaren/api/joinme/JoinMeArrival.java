/*
 * An immutable record passed to a handler's arrive method, pairing the arriving player with the
 * JoinMe snapshot they join. Both values are required, and creator reads through to the snapshot.
 */
package net.torvaren.api.joinme;

import java.util.Objects;
import java.util.UUID;

/**
 * The moment a player is about to be brought into a {@link JoinMe} spot.
 *
 * <p>Handed to the handler bound to that spot: the player and the spot
 * snapshot, with everything already resolved.
 *
 * @param player The arriving player.
 * @param joinMe The snapshot including all resolved placeholders.
 * @param party  {@code true} if the player brought their party along.
 */
public record JoinMeArrival(UUID player, JoinMe joinMe, boolean party) {

    public JoinMeArrival {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(joinMe, "joinMe");
    }

    /** The creator of the spot being joined. */
    public UUID creator() {
        return joinMe.creator();
    }
}
