package net.torvaren.api.moderation;

import java.util.List;

/**
 * The chat filter, reached through {@link ModerationApi#chatFilter()}.
 *
 * @see ModerationApi#chatFilter()
 */
public interface ChatFilterService {

    /**
     * Checks a text against the rules.
     */
    ChatFilterResult check(String text);

    /**
     * Filters a chat message.
     */
    ChatFilterResult filter(ChatMessage message);

    /** The ids of the rules in force. */
    List<String> rules();

    /**
     * Registers a rule.
     */
    void registerRule(ChatFilterRule rule);

    /** Removes a rule by id. */
    void unregisterRule(String id);
}
