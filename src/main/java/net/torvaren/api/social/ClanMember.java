/*
 * Roster row in which uuid and role are required, a null name becomes empty and joined is not
 * checked.
 */
package net.torvaren.api.social;

import java.util.Objects;
import java.util.UUID;

/**
 * One member of a clan.
 */
public record ClanMember(UUID uuid, String name, ClanRole role, long joined) {

    public ClanMember {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(role, "role");
        name = name == null ? "" : name;
    }
}
