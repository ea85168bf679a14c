/*
 * Holds registered chat decorators in a priority registry and combines their output for one sender
 * and viewer pair. Prefixes and suffixes are collected from every decorator and joined with the
 * rank part through DisplayParts. The message is threaded through the decorators in registry
 * order. Extra placeholders are merged together with RESERVED_PLACEHOLDERS. AsyncChatListener
 * checks any() first and calls the other methods only when at least one decorator is registered.
 */
package net.torvaren.core.chat;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.torvaren.api.event.Subscription;
import net.torvaren.core.api.ChatDecorator;
import net.torvaren.core.api.ChatService;
import net.torvaren.core.display.DisplayParts;
import net.torvaren.core.display.PriorityRegistry;

import org.bukkit.entity.Player;

/**
 * The built-in {@link ChatService}: decorators register with a priority,
 * each called through the registry so a failing addon is skipped. Layout
 * (placement, spacing) stays the server owner's; addons put identity and
 * content into the slots.
 */
@Singleton
public final class ChatDecorations implements ChatService {
    private final PriorityRegistry<ChatDecorator> decorators = new PriorityRegistry<>("chat decorator");

    @Override
    public Subscription register(final ChatDecorator decorator, final int priority) {
        return decorators.register(decorator, priority);
    }

    /** Fast path: skip addon handling entirely while nothing is installed. */
    public boolean any() {
        return !decorators.isEmpty();
    }

    /** Addon prefixes first, the rank prefix last. */
    public Component prefix(final Player sender, final Audience viewer, final Component rank) {
        // Copied into a new list so the rank part can be appended; with addons A and B the order
        // becomes A, B, rank.
        final List<Component> parts = new ArrayList<>(decorators.collect(d -> d.prefix(sender, viewer)));
        parts.add(rank);
        return DisplayParts.prefix(parts);
    }

    /** the rank suffix first, so addon suffixes read "after" the rank tag. */
    public Component suffix(final Player sender, final Audience viewer, final Component rank) {
        final List<Component> parts = new ArrayList<>();
        parts.add(rank);
        // With addons A and B the order becomes rank, A, B, the mirror of the prefix order.
        parts.addAll(decorators.collect(d -> d.suffix(sender, viewer)));
        return DisplayParts.suffix(parts);
    }

    public Component message(final Player sender, final Audience viewer, final Component message) {
        Component current = message;
        // Pipeline semantics: each decorator edits what the previous produced.
        for (final ChatDecorator decorator : decorators.values()) {
            // Captured as a final copy for the lambda and reused as the fallback when the call
            // yields nothing.
            final Component input = current;
            // An empty result keeps the previous stage's component, so one failing decorator does
            // not discard earlier edits: if D1 adds text and D2 fails, D1's output is returned.
            current = decorators.<Component>call(decorator, () -> decorator.message(sender, viewer, input))
                    .orElse(input);
        }
        return current;
    }

    public Map<String, Component> placeholders(final Player sender, final Audience viewer) {
        // Every decorator's map is merged by DisplayParts along with RESERVED_PLACEHOLDERS; the
        // listener adds the result after its own prefix, name, suffix and message slots.
        return DisplayParts.placeholders(decorators.collect(d -> d.placeholders(sender, viewer)), RESERVED_PLACEHOLDERS);
    }
}
