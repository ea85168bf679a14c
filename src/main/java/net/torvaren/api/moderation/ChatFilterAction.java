/*
 * What a chat filter rule does with a message it caught, with lowercase string ids that byId maps
 * back to the constant.
 */
package net.torvaren.api.moderation;

import java.util.Locale;
import java.util.Optional;

/** What the chat filter does with a message a rule caught. */
public enum ChatFilterAction {

    /** The message is dropped. */
    BLOCK,

    /** The message goes through and the sender is warned. */
    WARN,

    /** The message goes through with the caught part rewritten. */
    REPLACE,

    /** The message goes through untouched; the match is only recorded. */
    LOG;

    /** The lowercase id of the action. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** An action from its id, ignoring case and surrounding whitespace. */
    public static Optional<ChatFilterAction> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        for (ChatFilterAction action : values()) {
            if (action.id().equalsIgnoreCase(id.trim())) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }
}
