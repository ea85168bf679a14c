/*
 * Keeps one scoreboard per player UUID in a concurrent map. board creates a scoreboard on first
 * access and assigns it to the player, existing only reads, and remove drops the mapping.
 */
package net.torvaren.core.scoreboard;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Das eigene Scoreboard jedes Spielers.
 *
 * <p>Jeder Spieler bekommt beim ersten Zugriff ein neues Scoreboard aus dem Scoreboard-Manager, das
 * danach fuer ihn wiederverwendet wird.
 */
@Singleton
public final class PlayerBoards {

    /** Das Scoreboard je Spieler. */
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();

    /**
     * Liefert das Scoreboard eines Spielers und legt es an, wenn er noch keines hat.
     *
     * @param player der Spieler
     * @return sein Scoreboard
     */
    public Scoreboard board(Player player) {
        // setScoreboard runs only inside the creation function, so the board is assigned to the
        // player once; later calls return the stored board without reassigning it.
        return boards.computeIfAbsent(player.getUniqueId(), uuid -> {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            player.setScoreboard(scoreboard);
            return scoreboard;
        });
    }

    /**
     * Liefert das Scoreboard eines Spielers, falls er eines hat.
     *
     * @param uuid der Spieler
     * @return sein Scoreboard oder leer
     */
    public Optional<Scoreboard> existing(UUID uuid) {
        // Unlike board, never creates or assigns a scoreboard.
        return Optional.ofNullable(boards.get(uuid));
    }

    /**
     * Vergisst das Scoreboard eines Spielers.
     *
     * @param uuid der Spieler
     */
    public void remove(UUID uuid) {
        // Only the mapping is removed; a later board call creates a fresh scoreboard and assigns
        // it to the player.
        boards.remove(uuid);
    }
}
