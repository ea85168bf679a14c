/*
 * Coarse round phases shared by every game type, with a test for whether a player may join.
 */
package net.torvaren.api.server;

/** Wie es mit der Runde auf diesem Server l&#228;uft, grob und f&#252;r jeden Spieltyp. */
public enum GameState {

    UNKNOWN,
    WAITING,
    STARTING,
    RUNNING,
    ENDING,
    RESTARTING;

    /** Ob ein Spieler jetzt in die Runde einsteigen kann. */
    public boolean joinable() {
        // UNKNOWN counts as joinable, so a missing state does not block joins.
        return this == UNKNOWN || this == WAITING || this == STARTING;
    }
}
