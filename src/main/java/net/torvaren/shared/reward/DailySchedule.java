/*
 * Maps a claim streak to its reward by folding the streak onto a repeating cycle of configured
 * days and adding any bonus keyed by the exact streak. Both maps are copied into immutable maps at
 * construction, so later changes to the caller's maps do not reach the schedule.
 */
package net.torvaren.shared.reward;

import java.util.Map;
import java.util.TreeMap;

import net.torvaren.api.reward.Reward;

/**
 * The daily rewards: what one day of the cycle pays, and what a milestone pays on top of it.
 *
 * <p>The schedule is a pure function of the streak. {@code day(streak)} answers "which row of
 * the strip is this", the milestone lookups answer "is this a moment worth dressing up"; neither
 * reads a clock or a ledger.
 *
 * @param cycle     the length of the repeating strip
 * @param days      cycle day to reward, {@code 1..cycle}
 * @param fallback  what a day without an entry pays
 * @param milestones the streaks that pay a bonus on top of their day
 */
public record DailySchedule(
    int cycle, Map<Integer, Reward> days, Reward fallback, Map<Integer, Reward> milestones) {

  public DailySchedule {
    // A cycle below 1 becomes 1, which keeps the modulo in day defined.
    cycle = Math.max(1, cycle);
    days = Map.copyOf(days);
    fallback = fallback == null ? Reward.EMPTY : fallback;
    milestones = Map.copyOf(milestones);
  }

  /** Which row of the strip a streak lands on, 1-based; streaks below 1 count as 1. */
  public int day(int streak) {
    // With a cycle of 7: streak 7 gives 7, streak 8 gives 1, and streak 0 or below gives 1.
    return (Math.max(1, streak) - 1) % cycle + 1;
  }

  /** Whether {@code streak} is a milestone that pays something special. */
  public boolean milestone(int streak) {
    return milestones.containsKey(streak);
  }

  /** What {@code streak} pays: its day, topped up with its milestone when it is one. */
  public Reward reward(int streak) {
    Reward base = days.getOrDefault(day(streak), fallback);
    // Milestones are looked up by the raw streak, not the cycle day, so a bonus at 14 pays only at
    // streak 14 even though 7 and 21 land on the same day.
    Reward bonus = milestones.get(streak);
    return bonus == null ? base : base.plus(bonus);
  }

  /** The milestones in ascending streak order. */
  public Map<Integer, Reward> sortedMilestones() {
    // A fresh TreeMap on every call, so callers may change it without touching the schedule.
    return new TreeMap<>(milestones);
  }
}
