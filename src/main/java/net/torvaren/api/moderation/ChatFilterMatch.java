/*
 * Describes what one filter rule wants done with a message. The constructor normalizes and
 * validates the rule id and requires replacement text for REPLACE. The factories build each
 * action, and as converts a match to another action while keeping that rule about replacement
 * text.
 */
package net.torvaren.api.moderation;

import java.util.Locale;
import java.util.Objects;

/**
 * One instruction the filter returned for a message.
 *
 * <p>The rule id is trimmed, lower-cased and checked against {@link ChatFilterRule#ID} on construction.
 *
 * @param rule   which rule said it
 * @param action what it wants done
 * @param detail its own wording for why
 * @param text   the replacement text, required for {@code REPLACE}
 */
public record ChatFilterMatch(String rule, ChatFilterAction action, String detail, String text) {

    public ChatFilterMatch {
        Objects.requireNonNull(rule, "rule");
        // Trimming and lower-casing happen before the pattern check, so the check and the stored
        // id both see the normalized form.
        rule = rule.trim().toLowerCase(java.util.Locale.ROOT);
        if (!ChatFilterRule.ID.matcher(rule).matches()) {
            throw new IllegalArgumentException("rule id '" + rule + "' must match " + ChatFilterRule.ID.pattern());
        }
        Objects.requireNonNull(action, "action");
        detail = detail == null ? "" : detail;
        text = text == null ? "" : text;
        // This runs after text has defaulted to empty, so a null replacement text is rejected as
        // well.
        if (action == ChatFilterAction.REPLACE && text.isEmpty()) {
            throw new IllegalArgumentException("a replacement needs the changed text");
        }
    }

    /** A match that drops the message. */
    public static ChatFilterMatch block(String rule, String detail) {
        return new ChatFilterMatch(rule, ChatFilterAction.BLOCK, detail, "");
    }

    public static ChatFilterMatch warn(String rule, String detail) {
        return new ChatFilterMatch(rule, ChatFilterAction.WARN, detail, "");
    }

    public static ChatFilterMatch log(String rule, String detail) {
        return new ChatFilterMatch(rule, ChatFilterAction.LOG, detail, "");
    }

    public static ChatFilterMatch replace(String rule, String detail, String text) {
        return new ChatFilterMatch(rule, ChatFilterAction.REPLACE, detail, text);
    }

    /**
     * The same instruction under a different action. A replacement without text becomes a block.
     */
    public ChatFilterMatch as(ChatFilterAction other) {
        // Asking for the same action returns this instance unchanged, text included.
        if (other == action) {
            return this;
        }
        if (other == ChatFilterAction.REPLACE) {
            // A match keeps its text only when it has some. Block, warn and log matches carry
            // empty text, so converting one of them to REPLACE yields a block rather than an
            // invalid replacement.
            return text.isEmpty() ? block(rule, detail) : new ChatFilterMatch(rule, other, detail, text);
        }
        // Any target other than REPLACE drops the text.
        return new ChatFilterMatch(rule, other, detail, "");
    }
}
