package net.torvaren.api.server;

/** Der Stand der eigenen Runde. */
public interface GameStateService {

    /** Der aktuelle Stand dieses Servers. */
    GameState state();

    /** Der Text zum Stand. */
    String stateText();

    /** Stellt den Stand um, ohne Text. */
    void state(GameState state);

    /** Stellt den Stand um, mit Text. */
    void state(GameState state, String text);

    /** Setzt den Stand zurueck. */
    void reset();
}
