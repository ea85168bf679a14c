/*
 * Describes one account linked to a player through shared addresses, together with its punishment
 * flags. The constructor rejects a link with no shared address, and punished combines the two
 * flags.
 */
package net.torvaren.api.moderation;

import java.util.Objects;
import java.util.UUID;

/**
 * One alt of a player.
 *
 * @param uuid            the alt, by UUID
 * @param name            its name, empty when unknown
 * @param firstSeen       when the link was first seen
 * @param lastSeen        when the link was last seen
 * @param sharedAddresses how many addresses the two accounts have in common, at least one
 * @param banned          whether the alt is currently banned
 * @param muted           whether the alt is currently muted
 */
public record AltAccount(
        UUID uuid,
        String name,
        long firstSeen,
        long lastSeen,
        int sharedAddresses,
        boolean banned,
        boolean muted) {

    public AltAccount {
        Objects.requireNonNull(uuid, "uuid");
        name = name == null ? "" : name;
        // Zero or negative counts throw, because a link with no shared address would not be an
        // alt. A null name, by contrast, just becomes empty.
        if (sharedAddresses < 1) {
            throw new IllegalArgumentException("an alt shares at least one address");
        }
    }

    /** Whether this alt is banned or muted. */
    public boolean punished() {
        return banned || muted;
    }
}
