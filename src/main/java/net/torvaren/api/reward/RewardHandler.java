package net.torvaren.api.reward;

/** Vergibt eine eigene Belohnung. */
@FunctionalInterface
public interface RewardHandler {

    /**
     * Vergibt die Belohnung zu {@code key}.
     *
     * @param key der Schl&#252;ssel der Belohnung.
     */
    void give(RewardContext context, String key);
}
