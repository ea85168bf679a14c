/*
 * A range [start, end) of a chat message that a matcher found, with the configured entry or host
 * that caused it. merge sorts spans and joins overlapping or touching ones; replace swaps each
 * merged range for the replacement text.
 */
package net.torvaren.shared.chatfilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A hit in a chat message.
 *
 * @param start  first char of the hit
 * @param end    one past its last char
 * @param detail what was found, for example the listed word or the host
 */
public record Span(int start, int end, String detail) {

    /** The spans in text order, overlapping and touching ones joined; a joined span keeps the detail of its first. */
    public static List<Span> merge(List<Span> spans) {
        List<Span> sorted = new ArrayList<>(spans);
        sorted.sort(Comparator.comparingInt(Span::start).thenComparingInt(Span::end));
        List<Span> out = new ArrayList<>();
        for (Span span : sorted) {
            Span last = out.isEmpty() ? null : out.getLast();
            if (last != null && span.start() <= last.end()) {
                out.set(out.size() - 1, new Span(last.start(), Math.max(last.end(), span.end()), last.detail()));
            } else {
                out.add(span);
            }
        }
        return out;
    }

    /** The text with every merged span swapped for {@code replacement}, the rest kept as it is. */
    public static String replace(String text, List<Span> spans, String replacement) {
        StringBuilder out = new StringBuilder(text.length());
        int cursor = 0;
        for (Span span : merge(spans)) {
            out.append(text, cursor, span.start()).append(replacement);
            cursor = span.end();
        }
        return out.append(text, cursor, text.length()).toString();
    }
}
