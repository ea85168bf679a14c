/*
 * Keeps each player's daily claim record as one JSON document and turns it into streak state and a
 * display status. claim reads the stored document inside the store's update callback, asks Streaks
 * whether today's claim counts, and returns the updated document only on a counting step; state
 * reads without writing. The clock supplies the instant, the day clock turns it into a day number,
 * and the clamped grace days feed every Streaks call, so claim and status judge streaks alike.
 */
package net.torvaren.shared.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.torvaren.api.reward.DailyStatus;
import net.torvaren.shared.storage.DocumentStore;
import net.torvaren.shared.time.DayClock;
import net.torvaren.shared.time.Streaks;

/**
 * What every player has earned, and the single call that records a day being earned.
 */
public final class DailyLedger {

  /** The collection holding one document per player, keyed by the player's UUID. */
  public static final String COLLECTION = "daily-rewards";

  /**
   * HTML escaping is off, so characters such as < and & in stored names stay literal in the
   * document.
   */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private final DocumentStore documents;
  private final Clock clock;
  private final DayClock days;
  private final int graceDays;

  public DailyLedger(DocumentStore documents, Clock clock, DayClock days, int graceDays) {
    this.documents = Objects.requireNonNull(documents, "documents");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.days = Objects.requireNonNull(days, "days");
    // A negative grace is treated as 0.
    this.graceDays = Math.max(0, graceDays);
  }

  /**
   * Try to claim the day. The claim is {@linkplain Outcome#claimed() recorded} only when the
   * streak step counts; the {@linkplain Streaks.Step step} and the resulting
   * {@linkplain DailyStatus status} come back either way.
   *
   * @param name the name to remember for the player, blank to keep what is already stored
   */
  public Outcome claim(UUID player, String name) {
    Objects.requireNonNull(player, "player");
    Instant now = clock.instant();
    long today = days.epochDay(now);
    // The callback cannot assign a local variable, so the outcome is carried out through this
    // holder and read after update returns.
    AtomicReference<Outcome> outcome = new AtomicReference<>();
    documents.update(
        COLLECTION,
        player.toString(),
        current -> {
          Stored stored = decode(current, player);
          State before = state(stored);
          Streaks.Step step = Streaks.next(before.lastDay(), before.streak(), today, graceDays);
          if (!step.counted()) {
            outcome.set(new Outcome(false, before, before, step, status(player, before, now)));
            // No new document is returned for an uncounted step, and the outcome reports the
            // unchanged state as both before and after.
            return null;
          }
          // A null or blank name keeps the stored one.
          stored.name = name == null || name.isBlank() ? stored.name : name;
          stored.streak = step.streak();
          stored.best = Math.max(stored.best, step.streak());
          // Claims stop at Long.MAX_VALUE instead of wrapping to a negative count.
          stored.claims = stored.claims == Long.MAX_VALUE ? stored.claims : stored.claims + 1;
          stored.lastDay = today;
          stored.lastAt = now.toEpochMilli();
          State after = state(stored);
          outcome.set(new Outcome(true, before, after, step, status(player, after, now)));
          return GSON.toJson(stored);
        });
    return outcome.get();
  }

  /** What {@code player} has earned, or {@link State#NONE} when they never claimed. */
  public State state(UUID player) {
    return state(
        decode(documents.find(COLLECTION, player.toString()).orElse(null), player));
  }

  /**
   * Where {@code player} stands right now: the current streak with the grace of the clock
   * applied, and whether the day is still to be claimed.
   */
  public DailyStatus status(UUID player, State state) {
    return status(player, state, clock.instant());
  }

  private DailyStatus status(UUID player, State state, Instant now) {
    long today = days.epochDay(now);
    int current = Streaks.current(state.lastDay(), state.streak(), today, graceDays);
    // Long.MIN_VALUE marks a player who never claimed; otherwise a claim is open once the last
    // claim day is before today.
    boolean claimable = state.lastDay() == Long.MIN_VALUE || state.lastDay() < today;
    // Projects the streak the next claim would give: today's claim while it is still open,
    // otherwise tomorrow's, so right after claiming it evaluates today + 1.
    int next =
        Streaks.next(state.lastDay(), state.streak(), claimable ? today : today + 1, graceDays)
            .streak();
    return new DailyStatus(
        player,
        current,
        state.best(),
        state.claims(),
        claimable,
        state.lastAt(),
        days.nextReset(now).toEpochMilli(),
        next);
  }

  /**
   * Negative stored counters read as 0 and a null last day as Long.MIN_VALUE, so a fresh Stored
   * yields a State equal to State.NONE.
   */
  private static State state(Stored stored) {
    return new State(
        Math.max(0, stored.streak),
        Math.max(0, stored.best),
        Math.max(0L, stored.claims),
        stored.lastDay == null ? Long.MIN_VALUE : stored.lastDay,
        stored.lastAt);
  }

  /**
   * A missing, blank or unparseable document, or the JSON literal null, falls back to a fresh
   * record; the player field is always reset to the key and a null name becomes "".
   */
  private static Stored decode(String json, UUID player) {
    Stored stored = null;
    if (json != null && !json.isBlank()) {
      try {
        stored = GSON.fromJson(json, Stored.class);
      } catch (JsonParseException ignored) {
        stored = null;
      }
    }
    if (stored == null) stored = new Stored();
    stored.player = player.toString();
    stored.name = stored.name == null ? "" : stored.name;
    return stored;
  }

  /** What {@code player} has earned, as read. */
  public record State(int streak, int best, long claims, long lastDay, long lastAt) {

    /** Nothing owed yet. */
    public static final State NONE = new State(0, 0, 0L, Long.MIN_VALUE, 0L);
  }

  /**
   * The result of one {@link #claim}, with the ledger as it stood before and after the
   * attempt.
   */
  public record Outcome(
      boolean claimed, State before, State after, Streaks.Step step, DailyStatus status) {}

  /** The persisted shape, keyed by the player's UUID in {@link #COLLECTION}. */
  private static final class Stored {
    String player;
    String name;
    int streak;
    int best;
    long claims;
    /**
     * Boxed so that a document without this field can be told apart from day 0.
     */
    Long lastDay;
    long lastAt;
  }
}
