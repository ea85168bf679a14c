/*
 * Collects every match a filter check produced, along with the original and resulting text. The
 * query methods derive changed, warned, blocking and the rule list from those fields. blocked is
 * stored as given and is not recomputed from the matches.
 */
package net.torvaren.api.moderation;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The outcome of checking a message against every rule.
 *
 * @param original  the message as it came in
 * @param text      what stands now, equal to {@code original} when nothing replaced
 * @param blocked   whether anything dropped the message
 * @param matches   every rule that fired
 */
public record ChatFilterResult(String original, String text, boolean blocked, List<ChatFilterMatch> matches) {

    public ChatFilterResult {
        Objects.requireNonNull(original, "original");
        // A null text means nothing replaced it, so it falls back to original. matches is copied
        // into an unmodifiable list, and List.copyOf rejects null entries.
        text = text == null ? original : text;
        matches = matches == null ? List.of() : List.copyOf(matches);
    }

    /** A check that fired nothing. */
    public static ChatFilterResult untouched(String text) {
        return new ChatFilterResult(text, text, false, List.of());
    }

    /** Whether nothing fired. */
    public boolean clean() {
        return matches.isEmpty();
    }

    /** Whether the text was replaced rather than dropped or left alone. */
    public boolean changed() {
        // A blocked result never counts as changed, even if its text differs. A replacement that
        // produced equal text also counts as unchanged.
        return !blocked && !text.equals(original);
    }

    /** Whether any rule warned. */
    public boolean warned() {
        return matches.stream().anyMatch(match -> match.action() == ChatFilterAction.WARN);
    }

    /** The first match whose action is to block, if any. */
    public Optional<ChatFilterMatch> blocking() {
        return matches.stream().filter(match -> match.action() == ChatFilterAction.BLOCK).findFirst();
    }

    /** The distinct rules that fired, in order. */
    public List<String> rules() {
        // Example: matches from the rules spam, caps and spam give [spam, caps], in the order each
        // was first seen.
        return matches.stream().map(ChatFilterMatch::rule).distinct().toList();
    }
}
