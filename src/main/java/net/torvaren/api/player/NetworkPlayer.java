/*
 * An immutable player snapshot whose constructor makes the offline state consistent: when online
 * is false, nick, server, world and vanish are wiped, so every derived accessor answers from the
 * cleaned fields. Empty strings stand for absence, and nicked, currentServer and currentWorld turn
 * them back into booleans and Optionals. asOffline rebuilds the player through the same
 * constructor, and live tells storage snapshots apart from LOCAL or PROXY ones.
 */
package net.torvaren.api.player;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A snapshot of a player as the network knows them, online or offline.
 *
 * <p>For an online player {@link #nick()} is the nick, for an offline player it is empty and the
 * shown name is the {@link #realName()}.
 *
 * @param uuid the player
 * @param realName the name the player logs in with
 * @param nick the nick, empty when not nicked or offline
 * @param locale the player's language, {@link Locale#ROOT} when unknown
 * @param server the network alias the player is on right now, empty when offline
 * @param world the world the player is in right now, empty when offline
 * @param online whether the player is logged in anywhere
 * @param vanished whether the player is vanished, always false when offline
 * @param rank the rank presentation data, {@link RankDisplay#NONE} when unknown
 * @param realRank the player's real rank, defaults to {@code rank}
 * @param level the account level, never negative
 * @param lastSeen epoch millis of the last contact
 * @param source where this snapshot came from
 */
public record NetworkPlayer(UUID uuid, String realName, String nick, Locale locale, String server,
        String world, boolean online, boolean vanished, RankDisplay rank, RankDisplay realRank,
        int level, long lastSeen, Source source) {

    public NetworkPlayer {
        // Only uuid and source are required; every other field gets a default.
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(source, "source");
        realName = realName == null ? "" : realName;
        locale = locale == null ? Locale.ROOT : locale;
        // Nick, server and world survive only while online; an online nick is trimmed, so a nick
        // of spaces becomes empty and nicked() returns false.
        nick = online && nick != null ? nick.trim() : "";
        server = online && server != null ? server : "";
        world = online && world != null ? world : "";
        // An offline player is never stored as vanished.
        vanished = online && vanished;
        rank = rank == null ? RankDisplay.NONE : rank;
        // This runs after rank got its default, so a null realRank copies the final rank, NONE
        // included.
        realRank = realRank == null ? rank : realRank;
        // A negative level such as -3 is clamped to 0.
        level = Math.max(0, level);
    }

    /** Whether the player is online under a nick. */
    public boolean nicked() {
        return !nick.isEmpty();
    }

    /** The nick when nicked, the real name otherwise. */
    public String shownName() {
        // Falls back to realName, which is empty when none was given.
        return nicked() ? nick : realName;
    }

    /** The nick, empty when the player is not nicked. */
    public Optional<String> nickName() {
        return nicked() ? Optional.of(nick) : Optional.empty();
    }

    /** The network alias the player is on, empty when offline. */
    public Optional<String> currentServer() {
        return server.isEmpty() ? Optional.empty() : Optional.of(server);
    }

    /** The world the player is in, empty when offline. */
    public Optional<String> currentWorld() {
        return world.isEmpty() ? Optional.empty() : Optional.of(world);
    }

    /** Whether the player is online on the named network alias, ignoring case. */
    public boolean onServer(String alias) {
        // Needs online and a non-null alias; the case is ignored, so "Lobby" matches "lobby".
        return online && alias != null && server.equalsIgnoreCase(alias);
    }

    /** Whether this snapshot does not come from storage. */
    public boolean live() {
        return source != Source.STORAGE;
    }

    /**
     * The same player as offline: no nick, place or vanish state, and the real rank as both ranks.
     */
    public NetworkPlayer asOffline() {
        // Both rank slots take realRank, which drops a different presentation rank; locale, level,
        // lastSeen and source are kept.
        return new NetworkPlayer(uuid, realName, "", locale, "", "", false, false,
                realRank, realRank, level, lastSeen, source);
    }

    /** Where the snapshot came from. */
    public enum Source {
        /** This server. */
        LOCAL,
        /** The proxy. */
        PROXY,
        /** Storage. */
        STORAGE
    }
}
