package net.torvaren.api.nick;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Manages nicks in the network.
 *
 * @see NickApi
 */
public interface NickService {

    /** Setting key of the nick name. */
    String SETTING_NAME = "nick.name";

    /** Setting key of the nick skin. */
    String SETTING_SKIN = "nick.skin";

    /** Setting key of the auto nick preference. */
    String SETTING_AUTO = "nick.auto";

    /**
     * True when the player is nicked right now.
     *
     * @param player the player
     */
    boolean isNicked(UUID player);

    /**
     * The shown nick of a player, empty when the player is unknown or not nicked.
     *
     * @param player the player
     */
    Optional<String> shownNick(UUID player);

    /**
     * The stored nick of a player, empty when the player has none. It may differ from
     * {@link #shownNick}.
     *
     * @param player the player
     */
    Optional<String> storedNick(UUID player);

    /**
     * The real, registered name of a player, independent of any nick.
     *
     * @param player the player
     */
    Optional<String> realName(UUID player);

    /**
     * Reverse lookup, which player currently shows the given nick.
     *
     * @param name the name to look up
     */
    Optional<UUID> findByNick(String name);

    /** Currently nicked players. */
    Collection<UUID> nickedPlayers();

    /**
     * Asynchronous reverse lookup, who currently nicks under the given name.
     *
     * @param name the name to look up
     */
    CompletableFuture<Optional<UUID>> lookupNick(String name);

    /**
     * Nicks the player with a random free name.
     *
     * @param player the player
     */
    CompletableFuture<NickResult> nickRandom(UUID player);

    /**
     * Nicks the player with an explicit name.
     *
     * @param player the player
     * @param name the desired nick
     */
    CompletableFuture<NickResult> nick(UUID player, String name);

    /**
     * Removes the nick and restores the real name.
     *
     * @param player the player
     */
    CompletableFuture<NickResult> unnick(UUID player);

    /**
     * Whether the player has auto nick enabled.
     *
     * @param player the player
     */
    boolean autoNick(UUID player);

    /**
     * Stores the player's {@linkplain #autoNick(UUID) auto nick preference}.
     *
     * @param player the player
     * @param enabled the new preference
     */
    CompletableFuture<Void> setAutoNick(UUID player, boolean enabled);

    /**
     * Sets the in-round marker of a player.
     *
     * @param player the player
     * @param afterResult the marker's flag
     */
    void markInRound(UUID player, boolean afterResult);

    /**
     * Clears the in-round marker of a player.
     *
     * @param player the player
     */
    void clearRoundMarker(UUID player);

    /**
     * True while the player carries the in-round marker.
     *
     * @param player the player
     */
    boolean inRound(UUID player);

    /** True when nicks are shown on this installation. */
    boolean nicksShownHere();
}
