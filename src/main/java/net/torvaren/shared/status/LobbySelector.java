/*
 * Chooses one server out of a lobby group for a joining player. pick first narrows the candidates
 * to available and permitted ones, and drops premium ones unless allowPremiumFill is set. The
 * remaining candidates below their soft limit are handed to the configured Strategy. If none is
 * below its limit, the one with the fewest players is returned regardless of strategy. Candidate
 * carries an opaque handle of type T, so callers can pass names, addresses or server objects.
 * Strategy.id and Strategy.parse convert strategies to and from config values.
 */
package net.torvaren.shared.status;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

/**
 * Pure strategy for the "give me a server from this lobby group" decision.
 *
 * <p>Unavailable or non-permitted candidates are never chosen. When every
 * remaining candidate has reached its soft limit, the least-loaded one is
 * taken anyway.
 */
public final class LobbySelector {

  private LobbySelector() {
    throw new AssertionError();
  }

  /**
   * How a lobby group server is chosen.
   *
   * <ul>
   *   <li>{@link #LEAST_PLAYERS} - even distribution: the server with the
   *       fewest players below its soft limit.</li>
   *   <li>{@link #FILL_FIRST} - fill the first server: the first one below
   *       the soft limit in group order.</li>
   *   <li>{@link #RANDOM} - shuffle: a random one below the soft limit.</li>
   * </ul>
   *
   * <p>{@link #parse} accepts the ids returned by {@link #id()}
   * ({@code least-players|fill-first|random}) as well as the enum names.
   */
  public enum Strategy {
    /** Even distribution across the group. */
    LEAST_PLAYERS,
    /** Fill the first server before spilling into the next. */
    FILL_FIRST,
    /** Random choice among the open servers. */
    RANDOM;

    /**
     * The config id of this strategy ({@code LEAST_PLAYERS} &rarr;
     * {@code least-players}).
     */
    public String id() {
      // Only underscores become hyphens, so FILL_FIRST maps to fill-first, which parse turns back
      // into FILL_FIRST.
      return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Parses a config id or enum name case- and separator-insensitively
     * ({@code least-players}, {@code LEAST_PLAYERS}, ...).
     *
     * @param value raw config value
     * @return the strategy, or empty for an unknown/blank value
     */
    public static Optional<Strategy> parse(String value) {
      if (value == null || value.isBlank()) {
        return Optional.empty();
      }
      // Hyphens and spaces are both normalised to underscores, so "Fill first", "fill-first" and
      // "FILL_FIRST" all match; any other spelling yields empty.
      String upper = value.strip().toUpperCase(Locale.ROOT)
          .replace('-', '_').replace(' ', '_');
      for (Strategy strategy : values()) {
        if (strategy.name().equals(upper)) {
          return Optional.of(strategy);
        }
      }
      return Optional.empty();
    }
  }

  /**
   * A candidate server: its opaque handle plus the facts the strategy needs.
   *
   * @param target           opaque handle such as a name or address
   * @param players          players currently online
   * @param softMax          the configured soft limit; {@code <= 0} = no
   *                         limit
   * @param available        {@code false} = not joinable
   * @param premium          premium-only; only selectable when premium
   *                         servers are included
   * @param permitted        {@code true} if the joining subject may use this
   *                         server
   * @param <T>              type of the opaque handle
   */
  public record Candidate<T>(
      T target,
      int players,
      int softMax,
      boolean available,
      boolean premium,
      boolean permitted) {

    public Candidate {
      // The handle is what pick returns, so it must never be null; the other components are
      // primitives.
      Objects.requireNonNull(target, "target");
    }

    /**
     * @return {@code true} if the player count is below the soft limit
     */
    public boolean belowSoftMax() {
      // A soft max of zero or below means unlimited, so such a candidate always counts as open.
      // With softMax 10, 9 players is below the limit and 10 is not.
      return softMax <= 0 || players < softMax;
    }
  }

  /**
   * Picks the group server that a new player should land on.
   *
   * @param candidates  all group members in config order
   * @param strategy    the configured strategy
   * @param allowPremiumFill whether premium-only servers may be chosen
   * @return the chosen target, or empty when no candidate is eligible
   */
  public static <T> Optional<T> pick(
      List<Candidate<T>> candidates,
      Strategy strategy,
      boolean allowPremiumFill) {
    // Uses the current thread's ThreadLocalRandom, which is only consulted for RANDOM.
    return pick(candidates, strategy, allowPremiumFill, ThreadLocalRandom.current());
  }

  /**
   * Variant with an explicit randomness source, e.g. for tests.
   *
   * @param random randomness source for {@link Strategy#RANDOM}
   */
  public static <T> Optional<T> pick(
      List<Candidate<T>> candidates,
      Strategy strategy,
      boolean allowPremiumFill,
      RandomGenerator random) {
    List<Candidate<T>> eligible = candidates.stream()
        .filter(Candidate::available)
        .filter(Candidate::permitted)
        .filter(candidate -> allowPremiumFill || !candidate.premium())
        .toList();
    if (eligible.isEmpty()) {
      return Optional.empty();
    }

    // On equal player counts the earlier candidate in list order wins, because Stream.min keeps
    // the first of equal minimums.
    Comparator<Candidate<T>> leastPlayers = Comparator.comparingInt(Candidate::players);
    List<Candidate<T>> preferred = eligible.stream()
        .filter(Candidate::belowSoftMax)
        .toList();
    if (preferred.isEmpty()) {
      // every candidate is at its soft limit: take the least-loaded one anyway
      return eligible.stream().min(leastPlayers).map(Candidate::target);
    }

    return switch (strategy) {
      case LEAST_PLAYERS -> preferred.stream()
          .min(leastPlayers)
          .map(Candidate::target);
      // preferred keeps the config order of the candidates, so its first entry is the earliest
      // group member still below its limit.
      case FILL_FIRST -> Optional.of(preferred.getFirst().target());
      // The bound preferred.size() is at least 1 here, because the empty case returned earlier.
      case RANDOM -> Optional.of(preferred.get(random.nextInt(preferred.size())).target());
    };
  }
}
