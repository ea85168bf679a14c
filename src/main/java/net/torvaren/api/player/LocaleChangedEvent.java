/*
 * A language-switch event whose constructor rejects a null player and null locales.
 */
package net.torvaren.api.player;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player switched their language.
 *
 * @param player whose language changed
 * @param previous the language before the change
 * @param current the language from now on
 */
public record LocaleChangedEvent(UUID player, Locale previous, Locale current)
        implements TorvarenEvent {

    /**
     * previous and current may be equal; the constructor only checks that all three are present.
     */
    public LocaleChangedEvent {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(current, "current");
    }
}
