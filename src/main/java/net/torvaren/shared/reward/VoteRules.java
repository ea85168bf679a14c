/*
 * Maps a vote to its reward from configuration: a per-service rate or the default, plus a bonus
 * when a streak lands on a milestone day. Service names are case-folded when the rules are built
 * and when they are looked up, so "Vote-Site" and "vote-site" match.
 */
package net.torvaren.shared.reward;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.torvaren.api.reward.Reward;

/**
 * The configured shape of a vote reward: a rate by service, bonuses that only
 * fall on the days a streak is reached, and a default for everything else.
 */
public record VoteRules(
    Reward standard, Map<String, Reward> services, Map<Integer, Reward> milestones) {

  /**
   * A null default becomes Reward.EMPTY. Service keys are folded, and when two keys fold to the
   * same value, the later one wins. Map.copyOf rejects null keys or values, so a null reward in
   * either map fails construction.
   */
  public VoteRules {
    standard = standard == null ? Reward.EMPTY : standard;
    final Map<String, Reward> byService = new LinkedHashMap<>();
    services.forEach((service, reward) -> byService.put(key(service), reward));
    services = Map.copyOf(byService);
    milestones = Map.copyOf(milestones);
  }

  /**
   * The reward for a vote from this service. The service's own rate takes
   * precedence over the default, and a milestone bonus is added only when the
   * vote counted for a new day and its streak lands exactly on a milestone.
   */
  public Reward reward(String service, VoteLedger.Counted counted) {
    final Reward base = services.getOrDefault(key(service), standard);
    if (counted != null && counted.newDay()) {
      // Only an exact match counts: with a milestone at 7, a newly counted day at streak 7 adds
      // the bonus to the base, while streak 8 gets the base alone.
      final Reward bonus = milestones.get(counted.streak());
      return bonus == null ? base : base.plus(bonus);
    }
    return base;
  }

  /**
   * Whether this vote counted for a new day and its streak reached a
   * configured milestone.
   */
  public boolean milestone(VoteLedger.Counted counted) {
    // Uses the same condition as the bonus in reward(), so the two always agree.
    return counted != null && counted.newDay() && milestones.containsKey(counted.streak());
  }

  private static String key(String service) {
    return service == null ? "" : service.strip().toLowerCase(Locale.ROOT);
  }
}
