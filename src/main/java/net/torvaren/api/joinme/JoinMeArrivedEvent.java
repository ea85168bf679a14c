/*
 * Fired on the target server once a player who followed a Join-Me has arrived, with where the
 * arrival placed them (decided by ArrivalPlan), the id of the handler that took part (empty when
 * none did) and whether they came along with a party.
 */
package net.torvaren.api.joinme;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/** A player arrived through a Join-Me; published for every placement, refused included. */
public record JoinMeArrivedEvent(UUID player, JoinMe joinMe, Placement placement, String handlerId, boolean party)
        implements TorvarenEvent {

    /** Where the arrival put the player. */
    public enum Placement {
        /** A registered handler placed the player. */
        HANDLER,
        /** A handler refused the arrival. */
        REFUSED,
        /** The player was left where the server put them. */
        SERVER,
        /** The player was sent next to the creator. */
        NEAR_CREATOR,
        /** The player was sent to the world spawn. */
        WORLD_SPAWN
    }
}
