/*
 * One reported vote with its id, the player if known, the service that reported it and the reward
 * it pays.
 */
package net.torvaren.api.reward;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Ein Vote.
 *
 * @param id    die Kenn des Votes.
 * @param player der Spieler, {@code null}, wenn er unbekannt ist.
 * @param name  sein Name, leer, wenn keiner da ist.
 * @param service der Dienst, der den Vote meldete, kann leer sein.
 * @param address die Adresse, kann leer sein.
 * @param at    wann der Vote kam.
 * @param streak die Serie des Spielers.
 * @param reward die Belohnung des Votes.
 */
public record Vote(
        String id,
        UUID player,
        String name,
        String service,
        String address,
        long at,
        int streak,
        Reward reward) {

    /**
     * Only id is required and player may stay null; missing text fields become empty strings and a
     * missing reward becomes Reward.EMPTY.
     */
    public Vote {
        Objects.requireNonNull(id, "id");
        name = name == null ? "" : name;
        service = service == null ? "" : service;
        address = address == null ? "" : address;
        reward = reward == null ? Reward.EMPTY : reward;
    }

    /** Der Spieler, wenn er bekannt ist. */
    public Optional<UUID> playerId() {
        return Optional.ofNullable(player);
    }

    /**
     * Same test as playerId().isPresent(): false for votes whose player is not known.
     */
    public boolean known() {
        return player != null;
    }
}
