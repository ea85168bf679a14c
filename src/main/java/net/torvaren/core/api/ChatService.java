/*
 * Defines how systems plug decorators into chat. Each registration carries an int priority and
 * returns a Subscription that removes it. The one-argument overload is just the priority-0 case.
 */
package net.torvaren.core.api;

import java.util.Set;

import net.torvaren.api.event.Subscription;

/**
 * Public chat-formatting service exposed by the core.
 *
 * <p>A system contributes {@link ChatDecorator}s; the core still owns the chat event and
 * the base rendering.
 */
public interface ChatService {

    /**
     * Names a decorator may not claim as placeholder values: the core's own structural
     * parts and colour aliases.
     */
    Set<String> RESERVED_PLACEHOLDERS = Set.of(
            "prefix", "name", "suffix", "message",
            "brand", "brand_prefix", "success_prefix", "error_prefix", "brand_primary", "brand_accent");

    /**
     * Registers a chat decorator with the given priority.
     *
     * @return a handle to cancel the registration
     */
    Subscription register(ChatDecorator decorator, int priority);

    /** Registers a chat decorator at priority {@code 0}. */
    default Subscription register(ChatDecorator decorator) {
        // Both overloads go through the same abstract method, so implementations handle only one
        // registration path.
        return register(decorator, 0);
    }
}
