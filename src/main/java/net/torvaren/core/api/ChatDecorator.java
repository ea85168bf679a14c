/*
 * Defines the per-message hooks other systems use to shape chat. Each hook receives the sender and
 * the viewer, so output can differ per viewer, and each has a neutral default so an implementation
 * overriding nothing leaves chat unchanged.
 */
package net.torvaren.core.api;

import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Chat formatting contributed by another system — a prefix, a suffix, custom
 * placeholders, or a rewrite of the message body itself.
 *
 * <p>Every method is optional — override only what you contribute; the defaults are
 * blank or leave the message unchanged.
 */
public interface ChatDecorator {

    /** A prefix for {@code source} as seen by {@code viewer}. */
    default Component prefix(Player source, Audience viewer) {
        // An empty component adds nothing in front of the name.
        return Component.empty();
    }

    /** A suffix for {@code source} as seen by {@code viewer}. */
    default Component suffix(Player source, Audience viewer) {
        return Component.empty();
    }

    /**
     * Rewrites the message body for {@code viewer}. Return {@code message} untouched for
     * no change.
     */
    default Component message(Player source, Audience viewer, Component message) {
        // Returning the same component is how a decorator signals no rewrite.
        return message;
    }

    /**
     * Extra named placeholders for {@code source} as seen by {@code viewer}. Names in
     * {@link ChatService#RESERVED_PLACEHOLDERS} belong to the core.
     */
    default Map<String, Component> placeholders(Player source, Audience viewer) {
        // An empty immutable map contributes no placeholders.
        return Map.of();
    }
}
