package net.torvaren.api.player;

import java.util.Optional;
import java.util.UUID;

/** Delivers a {@linkplain RankDisplay presentation rank} for a player. */
@FunctionalInterface
public interface RankSource {

    /**
     * The presentation rank of the player, empty when the source knows none.
     *
     * @param player the player
     */
    Optional<RankDisplay> rank(UUID player);
}
