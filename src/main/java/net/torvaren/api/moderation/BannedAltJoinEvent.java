/*
 * Event raised when a joining account shares an address with banned accounts, carrying those
 * accounts and whether the join is denied.
 */
package net.torvaren.api.moderation;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player is joining whose account shares an address with banned accounts.
 *
 * @param player the account being admitted
 * @param name   its name
 * @param bannedAlts the banned accounts it shares an address with
 * @param denied whether the join is denied
 */
public record BannedAltJoinEvent(
        UUID player, String name, List<AltAccount> bannedAlts, boolean denied) implements TorvarenEvent {

    public BannedAltJoinEvent {
        Objects.requireNonNull(player, "player");
        name = name == null ? "" : name;
        // A null list becomes empty. Any other list is copied, so later changes to the caller's
        // list don't show, and List.copyOf rejects null elements.
        bannedAlts = bannedAlts == null ? List.of() : List.copyOf(bannedAlts);
    }
}
