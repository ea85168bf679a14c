/*
 * Wraps one stat update result as an event and refuses a null change.
 */
package net.torvaren.api.stats;

import java.util.Objects;

import net.torvaren.api.event.TorvarenEvent;

/// Posted when a stat was updated.
///
/// @param change the resulting value-object
public record StatChangedEvent(StatChange change) implements TorvarenEvent {

    public StatChangedEvent {
        Objects.requireNonNull(change, "change");
    }

}
