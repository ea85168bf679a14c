/*
 * Collects ping samples and summarises them as lowest, peak, rounded average and spread; with no
 * samples every figure is zero.
 */
package net.torvaren.core.essentials;

import java.util.ArrayList;
import java.util.List;

/** Samples gathered by a ping test, reported as average, lowest and peak. */
public final class PingStats {

    private final List<Integer> samples = new ArrayList<>();

    /**
     * Negative values are dropped and never counted.
     */
    public void add(int ping) {
        if (ping >= 0) {
            samples.add(ping);
        }
    }

    public int count() {
        return samples.size();
    }

    public int lowest() {
        return samples.stream().mapToInt(Integer::intValue).min().orElse(0);
    }

    public int peak() {
        return samples.stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    public int average() {
        // The mean is rounded half up, so samples 40 and 41 average 40.5 and report 41.
        return (int) Math.round(samples.stream().mapToInt(Integer::intValue).average().orElse(0.0));
    }

    /** The span between the best and the worst sample. */
    public int spread() {
        // For samples 30, 55 and 90 the spread is 90 minus 30, which is 60.
        return peak() - lowest();
    }
}
