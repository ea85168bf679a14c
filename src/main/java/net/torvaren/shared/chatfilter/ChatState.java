/*
 * The recent chat of one player in one channel: the times of the latest messages for the flood
 * rule and the simplified texts of the latest messages that got through for the repeat rule.
 * Methods are synchronized, as a player's chat events may run on several threads.
 */
package net.torvaren.shared.chatfilter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.OptionalInt;

/** What one player said lately in one channel. */
final class ChatState {

    private record Said(String text, long at) {
    }

    private final Deque<Long> times = new ArrayDeque<>();
    private final Deque<Said> history = new ArrayDeque<>();
    private volatile long lastActivity;

    /** Counts a message at {@code now}; true when more than {@code messages} fell within the window. */
    synchronized boolean flooding(long now, int messages, long window) {
        lastActivity = now;
        times.addLast(now);
        while (times.size() > messages + 1 || now - times.peekFirst() >= window) {
            times.pollFirst();
        }
        return times.size() > messages;
    }

    /**
     * The highest similarity in percent of {@code simplified} to a remembered message within the
     * window, when it reaches {@code similarity}; empty for texts shorter than {@code minLength}.
     */
    synchronized OptionalInt repeated(String simplified, long now, long window, int similarity, int minLength) {
        lastActivity = now;
        if (simplified.length() < minLength) {
            return OptionalInt.empty();
        }
        int best = -1;
        for (Said said : history) {
            if (now - said.at() < window) {
                best = Math.max(best, similarity(simplified, said.text()));
            }
        }
        return best >= similarity ? OptionalInt.of(best) : OptionalInt.empty();
    }

    /** Remembers a message that got through, keeping the latest {@code history} ones. */
    synchronized void remember(String text, long now, int history) {
        lastActivity = now;
        this.history.addLast(new Said(text, now));
        while (this.history.size() > history) {
            this.history.pollFirst();
        }
    }

    /** When this player last chatted here, in epoch milliseconds. */
    long lastActivity() {
        return lastActivity;
    }

    /** 100 minus the edit distance in percent of the longer text: "hello" and "hallo" give 80. */
    private static int similarity(String a, String b) {
        int longer = Math.max(a.length(), b.length());
        if (longer == 0) {
            return 100;
        }
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1, previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return 100 - previous[b.length()] * 100 / longer;
    }
}
