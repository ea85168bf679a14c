/*
 * Keeps each player's vote totals and streak in one JSON document, and keeps undelivered votes as
 * separate queue documents, both through the shared DocumentStore. count() updates the totals in a
 * single read-modify-write and returns the new position. queue() stores a vote that claim() later
 * removes and hands out to its owner; pending() and stats() only read. Queue lookups merge two
 * index searches, by account id and by case-folded name, and ownership is checked on every entry.
 * prune() removes expired and unreadable queue entries.
 */
package net.torvaren.shared.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.torvaren.api.reward.Reward;
import net.torvaren.api.reward.Vote;
import net.torvaren.api.reward.VoteStats;
import net.torvaren.shared.storage.DocumentStore;
import net.torvaren.shared.time.DayClock;
import net.torvaren.shared.time.Streaks;

/**
 * The core state behind vote rewards: a player's all-time totals, their
 * streak and the queue of votes not yet delivered to the game server.
 * <p>
 * Queue entries are stored as one document per vote rather than as one list.
 */
public final class VoteLedger {

  /** Document collections for player totals and for queued votes. */
  public static final String PLAYERS = "vote-players";
  /**
   * Queue documents are keyed by the vote id, so saving a vote with an existing id replaces that
   * entry.
   */
  public static final String QUEUE = "vote-queue";

  /** Serializes the stored documents. */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private final DocumentStore documents;
  private final Clock clock;
  private final DayClock days;
  /**
   * Never negative; the constructor clamps it at zero.
   */
  private final int graceDays;
  private final boolean streaks;

  /** The totals and streak position after counting one vote. */
  public record Counted(long total, int streak, int best, boolean newDay, int lostStreak) {}

  /**
   * A negative graceDays is stored as 0, and every reference argument except the flag must be
   * non-null.
   */
  public VoteLedger(
      DocumentStore documents,
      Clock clock,
      DayClock days,
      int graceDays,
      boolean streaks) {
    this.documents = Objects.requireNonNull(documents, "documents");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.days = Objects.requireNonNull(days, "days");
    this.graceDays = Math.max(0, graceDays);
    this.streaks = streaks;
  }

  /** Name-match identity is case-folded. */
  public static String nameKey(String name) {
    // Strips and lowercases in the root locale, so " Steve " and "STEVE" both give "steve". A null
    // name gives an empty key, which found() treats as "no name lookup".
    return name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
  }

  /**
   * Counts one vote against the player's totals.
   *
   * <p>The total always grows; the streak only moves when streaks are enabled
   * and the vote counts for a new vote day.
   */
  public Counted count(UUID player, String name, long at) {
    Objects.requireNonNull(player, "player");
    final long today = days.epochDay(Instant.ofEpochMilli(at));
    // The update callback is a lambda and cannot assign a local, so the result is carried out
    // through this holder.
    final AtomicReference<Counted> counted = new AtomicReference<>();

    documents.update(
        PLAYERS,
        player.toString(),
        current -> {
          // The stored document is turned into a Voter; a missing, blank or malformed document
          // starts from a fresh zeroed record.
          final Voter voter = voter(current, player);
          // Long.MIN_VALUE marks a player who has never had a counted vote day.
          final long lastDay = voter.lastDay == null ? Long.MIN_VALUE : voter.lastDay;
          // With streaks off, the step is never counted, so newDay is false and the stored streak,
          // best and last day stay as they are.
          final Streaks.Step step =
              streaks
                  ? Streaks.next(lastDay, voter.streak, today, graceDays)
                  : new Streaks.Step(0, false, 0, 0);

          // Saturates instead of wrapping, so a total at Long.MAX_VALUE stays there.
          voter.total = voter.total == Long.MAX_VALUE ? voter.total : voter.total + 1;
          // A null or blank name keeps the previously stored name.
          voter.name = name != null && !name.isBlank() ? name : voter.name;
          // Keeps the latest timestamp, so a vote counted out of order never moves lastAt
          // backwards.
          voter.lastAt = Math.max(voter.lastAt, at);
          // The last day only advances on a counted step, so a second vote on the same day leaves
          // the streak untouched.
          if (streaks && step.counted()) {
            voter.streak = step.streak();
            voter.best = Math.max(voter.best, step.streak());
            voter.lastDay = today;
          }

          counted.set(
              new Counted(voter.total, voter.streak, voter.best, step.counted(), step.lost()));
          return GSON.toJson(voter);
        });
    return counted.get();
  }

  /** Queues a vote for delivery to the game server. */
  public void queue(Vote vote) {
    final Queued queued = new Queued();
    queued.id = vote.id();
    // A vote without an account is stored with an empty player, which owned() treats as claimable
    // by name.
    queued.player = vote.player() == null ? "" : vote.player().toString();
    queued.name = vote.name();
    queued.nameKey = nameKey(vote.name());
    queued.service = vote.service();
    queued.address = vote.address();
    queued.at = vote.at();
    queued.streak = vote.streak();
    queued.reward = vote.reward();
    documents.save(QUEUE, vote.id(), GSON.toJson(queued));
  }

  /** Reads a player's queued votes without removing them. */
  public List<Vote> pending(UUID player, String name) {
    // Entries are deduplicated by id, filtered to ones this player may claim, and returned oldest
    // first.
    return found(player, name).values().stream()
        .filter(q -> owned(q, player))
        .map(q -> q.vote(player))
        .sorted(Comparator.comparingLong(Vote::at))
        .toList();
  }

  /**
   * Removes and returns a player's queued votes, oldest first, up to
   * {@code limit} votes and {@code budgetBytes} of serialized vote JSON.
   *
   * <p>The first vote is claimed even when it alone exceeds the budget, so an
   * oversized entry cannot block every vote queued behind it. Expired votes
   * are removed without being returned.
   */
  public List<Vote> claim(UUID player, String name, long maxAgeMillis, int limit, int budgetBytes) {
    final long now = clock.millis();
    final List<Queued> candidates = new ArrayList<>(found(player, name).values());
    // Oldest first, so the limit and byte budget keep the earliest votes and leave newer ones
    // queued.
    candidates.sort(Comparator.comparingLong(q -> q.at));

    final List<Vote> claimed = new ArrayList<>();
    int used = 0;
    for (Queued queued : candidates) {
      // A limit of zero or less claims nothing.
      if (claimed.size() >= Math.max(0, limit)) {
        break;
      }
      if (!owned(queued, player)) {
        continue;
      }
      // A non-positive maxAgeMillis disables expiry. With a window of 1000 ms, a vote queued 1500
      // ms ago is expired.
      final boolean expired = maxAgeMillis > 0 && now - queued.at > maxAgeMillis;
      final Vote vote = queued.vote(player);
      // Each vote costs its UTF-8 JSON length plus one byte. With costs of 100 each and a budget
      // of 250, two votes are taken (200), and the third stops the loop at 300.
      final int size = expired ? 0 : GSON.toJson(vote).getBytes(StandardCharsets.UTF_8).length + 1;
      // Expired votes cost nothing and are never stopped by the budget, so they are still deleted.
      if (!expired && !claimed.isEmpty() && used + size > budgetBytes) {
        break;
      }
      // Only a successful removal makes the vote ours, so a vote removed
      // concurrently elsewhere is not returned here as well.
      if (documents.delete(QUEUE, queued.id) && !expired) {
        used += size;
        claimed.add(vote);
      }
    }
    claimed.sort(Comparator.comparingLong(Vote::at));
    // The caller gets an immutable list.
    return List.copyOf(claimed);
  }

  /** Read-only stats for a player. */
  public VoteStats stats(UUID player) {
    Objects.requireNonNull(player, "player");
    final Voter voter = voter(documents.find(PLAYERS, player.toString()).orElse(null), player);
    // The streak is evaluated against today, so it can show as broken once the grace period has
    // passed, even though the stored streak is unchanged.
    final long today = days.epochDay(clock.instant());
    final long lastDay = voter.lastDay == null ? Long.MIN_VALUE : voter.lastDay;
    final int streak = streaks ? Streaks.current(lastDay, voter.streak, today, graceDays) : 0;
    // Queued votes are matched by the stored name, because no name is passed in here.
    final int pending =
        (int) found(player, voter.name).values().stream().filter(q -> owned(q, player)).count();
    return new VoteStats(player, voter.total, streak, voter.best, voter.lastAt, pending);
  }

  /** Drops queued votes older than the retention window, and unreadable entries. */
  public int prune(long maxAgeMillis) {
    // A non-positive window disables pruning entirely.
    if (maxAgeMillis <= 0) {
      return 0;
    }
    final long now = clock.millis();
    int removed = 0;
    for (Map.Entry<String, String> entry : documents.entries(QUEUE).entrySet()) {
      // An entry that does not parse counts as unreadable and is removed regardless of age.
      final Queued queued = queued(entry.getValue());
      if ((queued == null || now - queued.at > maxAgeMillis)
          && documents.delete(QUEUE, entry.getKey())) {
        // Only successful deletions are counted, so entries removed concurrently elsewhere are not
        // counted twice.
        removed++;
      }
    }
    return removed;
  }

  /* ---------------------------------------------------------------- *
   * Internals
   * ---------------------------------------------------------------- */

  private Map<String, Queued> found(UUID player, String name) {
    // Keyed by vote id, so a vote found through both the player index and the name index appears
    // once, in first-found order.
    final Map<String, Queued> found = new LinkedHashMap<>();
    if (player != null) {
      documents.findBy(QUEUE, "player", player.toString()).forEach(json -> add(found, json));
    }
    final String key = nameKey(name);
    if (!key.isEmpty()) {
      // The "name-key" field matches the serialized name of Queued.nameKey.
      documents.findBy(QUEUE, "name-key", key).forEach(json -> add(found, json));
    }
    return found;
  }

  /**
   * An entry counts only when it is ours or was queued without an identity.
   * The name-key index is shared across players, so votes queued without an
   * account match by name, but a vote queued for a known account only ever
   * matches that account.
   */
  private static boolean owned(Queued queued, UUID player) {
    return queued.player == null
        || queued.player.isEmpty()
        || (player != null && queued.player.equals(player.toString()));
  }

  private static void add(Map<String, Queued> found, String json) {
    final Queued queued = queued(json);
    // Malformed entries and entries without an id are skipped, since the id is the deduplication
    // key.
    if (queued != null && queued.id != null) {
      found.putIfAbsent(queued.id, queued);
    }
  }

  private static Queued queued(String json) {
    try {
      // Returns null on malformed JSON so callers can skip or prune the entry.
      return GSON.fromJson(json, Queued.class);
    } catch (JsonParseException e) {
      return null;
    }
  }

  private static Voter voter(String json, UUID player) {
    Voter voter = null;
    if (json != null && !json.isBlank()) {
      try {
        voter = GSON.fromJson(json, Voter.class);
      } catch (JsonParseException ignored) {
        voter = null;
      }
    }
    if (voter == null) {
      voter = new Voter();
    }
    // The player id always comes from the caller, not from the stored document, and the name is
    // never null.
    voter.player = player.toString();
    voter.name = voter.name == null ? "" : voter.name;
    return voter;
  }

  /** Stored shape of a player's totals. */
  private static final class Voter {
    String player;
    String name;
    long total;
    int streak;
    int best;
    Long lastDay;
    long lastAt;
  }

  /** Stored shape of a queued vote. */
  private static final class Queued {
    String id;
    String player;
    String name;

    @SerializedName("name-key")
    String nameKey;

    String service;
    String address;
    long at;
    int streak;
    Reward reward;

    /**
     * The caller's id wins. When none is given, the stored player string is parsed, and an empty
     * or unparseable value leaves the vote without an account.
     */
    Vote vote(UUID owner) {
      UUID resolved = owner;
      if (resolved == null && player != null && !player.isEmpty()) {
        try {
          resolved = UUID.fromString(player);
        } catch (IllegalArgumentException ignored) {
          resolved = null;
        }
      }
      return new Vote(id, resolved, name, service, address, at, streak, reward);
    }
  }
}
