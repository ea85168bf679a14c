/*
 * Records one data key's change as nullable before and after strings with Optional views. A newly
 * added key has a null previous and a cleared key has a null value, so the pair tells add, change
 * and remove apart.
 */
package net.torvaren.api.social;

import java.util.Optional;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Fired after one clan data key changed.
 *
 * @param previous what the key held before, {@code null} when it was unset
 * @param value    what the key holds after, {@code null} when it is unset
 */
public record ClanDataChangedEvent(Clan clan, String key, String previous, String value)
        implements TorvarenEvent {

    /** The key's value before the change. */
    public Optional<String> previousValue() {
        return Optional.ofNullable(previous);
    }

    /** The key's value after the change. */
    public Optional<String> newValue() {
        return Optional.ofNullable(value);
    }
}
