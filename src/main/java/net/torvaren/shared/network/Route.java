/*
 * Decides how a call leaves this server: through a chosen online player, over the bus, or not at
 * all. Both factories prefer a player other than the one to avoid, then the bus, and only then the
 * avoided player itself.
 */
package net.torvaren.shared.network;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Where a call goes: over a carrying player, over the bus, or nowhere.
 *
 * @param carrier the player carrying the call, if any
 * @param bus whether the call goes over the bus
 */
public record Route(UUID carrier, boolean bus)
{
    /** Route over the bus. */
    public static final Route BUS = new Route(null, true);

    /** No route — neither a player nor the bus. */
    public static final Route NONE = new Route(null, false);

    /**
     * Picks the first online player other than {@code avoid}, otherwise the bus
     * if available, otherwise {@code avoid} itself if it is online.
     * {@link #NONE} if nothing is reachable at all.
     *
     * @param online player UUIDs connected to the calling server
     * @param avoid the player to use only as a last resort
     * @param busAvailable whether the bus is available
     */
    public static Route choose(Collection<UUID> online, UUID avoid, boolean busAvailable)
    {
        // The iteration order of the collection decides which player wins: with online [A, B] and
        // avoid A, the route goes over B. A null avoid matches nobody, so the first online player
        // is taken.
        for (UUID player : online)
        {
            if (!player.equals(avoid))
            {
                return new Route(player, false);
            }
        }

        if (busAvailable)
        {
            return BUS;
        }

        // With online [A], avoid A and no bus, the route still goes over A; with nobody online the
        // result is NONE.
        if (avoid != null && online.contains(avoid))
        {
            // Last resort: route over the avoided player rather than fail.
            return new Route(avoid, false);
        }

        return NONE;
    }

    /**
     * Routes over the given carrier if it is online and not {@code avoid},
     * otherwise falls back to {@link #choose}.
     */
    public static Route prefer(Collection<UUID> online, UUID carrier, UUID avoid, boolean busAvailable)
    {
        if (carrier != null && !carrier.equals(avoid) && online.contains(carrier))
        {
            return new Route(carrier, false);
        }

        return choose(online, avoid, busAvailable);
    }

    /** The carrier player, if any. */
    public Optional<UUID> player()
    {
        return Optional.ofNullable(this.carrier);
    }

    /** Whether there is a route at all. */
    public boolean reachable()
    {
        // True for any player route or the bus route; only a route with neither is unreachable.
        return this.carrier != null || this.bus;
    }
}
