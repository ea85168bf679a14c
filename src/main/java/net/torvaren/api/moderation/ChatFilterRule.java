/*
 * A chat filter rule another plugin registers through ChatFilterService: an id in the shape of ID
 * and a check that returns a match for a message it objects to.
 */
package net.torvaren.api.moderation;

import java.util.Optional;
import java.util.regex.Pattern;

/** One rule of the chat filter, as plugins register it. */
public interface ChatFilterRule {

    /**
     * The shape of a rule id: lowercase letters, digits, '_' and '-', 1 to 32 characters, so it
     * fits a permission ({@code torvaren.chatfilter.bypass.<id>}) and a message key.
     */
    Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");

    /** The rule id, matching {@link #ID}. */
    String id();

    /** A match when the rule objects to the message, else empty. */
    Optional<ChatFilterMatch> check(ChatMessage message);
}
