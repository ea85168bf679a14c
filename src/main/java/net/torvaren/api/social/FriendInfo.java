/*
 * Listed friendship in which uuid is required, a null name becomes empty and since is not checked.
 */
package net.torvaren.api.social;

import java.util.Objects;
import java.util.UUID;

/**
 * One friendship as listed for a player.
 */
public record FriendInfo(UUID uuid, String name, long since) {

    public FriendInfo {
        Objects.requireNonNull(uuid, "uuid");
        name = name == null ? "" : name;
    }
}
