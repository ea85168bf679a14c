/*
 * Holds a game server's own state as two independent pairs of volatile fields, manual and
 * detected. state() and stateText() answer from the manual pair whenever a manual state is set,
 * and from the detected pair otherwise. Setting or resetting the manual pair is synchronized,
 * while reads take no lock.
 */
package net.torvaren.shared.status;

import net.torvaren.api.server.GameState;
import net.torvaren.api.server.GameStateService;

/**
 * Thread-safe {@link GameStateService} implementation that keeps two sources
 * apart:
 *
 * <ul>
 *   <li>a <strong>manual</strong> state set through the API
 *       ({@link #state(GameState, String)}) - it sticks until it is replaced
 *       or {@link #reset()};</li>
 *   <li>a <strong>detected</strong> state ({@link #detected}) - applied only
 *       as long as there is no manual one.</li>
 * </ul>
 */
public final class SimpleGameStateService implements GameStateService {

    private volatile GameState manualState;
    private volatile String manualText = "";
    private volatile GameState detectedState = GameState.UNKNOWN;
    private volatile String detectedText = "";

    @Override
    public GameState state() {
        // The field is read once into a local, so a concurrent reset cannot turn the checked value
        // into a returned null.
        GameState manual = manualState;
        return manual != null ? manual : detectedState;
    }

    @Override
    public String stateText() {
        return manualState != null ? manualText : detectedText;
    }

    @Override
    public void state(GameState state) {
        state(state, "");
    }

    @Override
    public synchronized void state(GameState state, String text) {
        this.manualText = text != null ? text : "";
        // The text is written before the state, so a reader that sees the new manual state also
        // sees its text.
        this.manualState = state;
    }

    @Override
    public synchronized void reset() {
        // Clearing the state first makes readers switch to the detected pair before the manual
        // text is blanked.
        this.manualState = null;
        this.manualText = "";
    }

    /**
     * {@code true} while a manually set state is active.
     */
    public boolean manual() {
        return manualState != null;
    }

    /**
     * Sets the detected state. A {@code null} state maps to
     * {@link GameState#UNKNOWN}.
     *
     * @param state detected state
     * @param text optional status text (empty string if none)
     */
    public void detected(GameState state, String text) {
        this.detectedText = text != null ? text : "";
        this.detectedState = state != null ? state : GameState.UNKNOWN;
    }
}
