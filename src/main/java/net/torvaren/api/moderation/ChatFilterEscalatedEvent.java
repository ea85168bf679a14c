/*
 * Event reporting that a player's chat filter violations were escalated, naming the rule, the
 * violation count, the template, and whether it was reported.
 */
package net.torvaren.api.moderation;

import java.util.Objects;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player's chat filter violations were escalated.
 *
 * <p>{@code reported} says whether the escalation was reported.
 */
public record ChatFilterEscalatedEvent(
        UUID player, String name, String rule, int violations, String template, boolean reported)
        implements TorvarenEvent {

    /**
     * The player and rule are required. A null name or template becomes empty, and violations is
     * not range-checked.
     */
    public ChatFilterEscalatedEvent {
        Objects.requireNonNull(player, "player");
        name = name == null ? "" : name;
        Objects.requireNonNull(rule, "rule");
        template = template == null ? "" : template;
    }
}
