/*
 * Keeps a local copy of the parties that still have a member on this backend, fed by party-sync
 * messages, with a member-to-party index so that finding a player's party is one map read. receive
 * decodes the before and after snapshots and a dissolved flag, and hands them to apply. Then,
 * unless the cause is "sync", it publishes the events that PartyChanges.diff derives from the two
 * states. apply and forget keep both maps consistent under the object's lock, and the here
 * predicate decides which members count as present.
 */
package net.torvaren.core.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.torvaren.api.event.EventBus;
import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.social.Party;
import net.torvaren.api.social.PartyLeftEvent;
import net.torvaren.shared.social.PartyChanges;
import net.torvaren.shared.social.PartyCodec;

/**
 * In-memory copy of the parties that have at least one member on this backend, built from party-sync messages.
 * Parties are indexed by member so a lookup for a player is a single read. Non-sync messages also publish the
 * changes between the previous and the new state on the event bus.
 */
@Singleton
public final class PartyMirror {

  /** The message type carrying party sync traffic. */
  public static final String TYPE = "party-sync";

  private final EventBus events;
  /**
   * Keyed by party id; it holds only parties that were not dissolved and had a member passing here
   * at their last apply.
   */
  private final Map<UUID, Party> parties = new HashMap<>();
  /**
   * Member id to party id. Every value names a stored party, because apply and forget drop a
   * party's index entries whenever they drop or replace it.
   */
  private final Map<UUID, UUID> byMember = new HashMap<>();

  @Inject
  public PartyMirror(final EventBus events) {
    this.events = events;
  }

  /**
   * Both maps are read under the same lock, so the index and the party table are always seen
   * together.
   */
  public synchronized Optional<Party> partyOf(final UUID player) {
    final UUID id = this.byMember.get(player);
    return id == null ? Optional.empty() : Optional.ofNullable(this.parties.get(id));
  }

  public synchronized Optional<Party> party(final UUID partyId) {
    return Optional.ofNullable(this.parties.get(partyId));
  }

  public synchronized int size() {
    return this.parties.size();
  }

  /**
   * Applies an inbound party message and, unless it is a plain sync, publishes the changes between the
   * previous and the new state.
   */
  public void receive(final JsonObject message, final Predicate<UUID> here) {
    // Either snapshot may be absent; apply takes the id from after and falls back to before.
    final Party before = PartyCodec.decode(message.get("before")).orElse(null);
    final Party after = PartyCodec.decode(message.get("after")).orElse(null);
    final boolean dissolved = flag(message.get("dissolved"));
    this.apply(before, after, dissolved, here);
    // text yields "" for a missing cause, so only an explicit "sync" skips publishing.
    if ("sync".equals(text(message.get("cause")))) {
      return; // a sync only updates the stored state
    }
    // An unknown or missing reason becomes null, and a missing or malformed actor becomes null
    // through uuid.
    final PartyLeftEvent.Reason reason =
        PartyLeftEvent.Reason.byId(text(message.get("reason"))).orElse(null);
    final UUID actor = uuid(message.get("actor"));
    final List<TorvarenEvent> changes =
        PartyChanges.diff(before, after, dissolved, reason, actor);
    // Publishing runs after apply has returned and outside the lock, so listeners already see the
    // new state stored.
    changes.forEach(this.events::publish);
  }

  /**
   * Replaces the stored state without announcing anything. A party is kept only while it is not dissolved and
   * at least one of its members is on this backend.
   */
  public synchronized void apply(
      final Party before, final Party after, final boolean dissolved, final Predicate<UUID> here) {
    // With neither snapshot there is no id to key on, and nothing changes.
    final UUID id = after != null ? after.id() : before != null ? before.id() : null;
    if (id == null) {
      return;
    }
    // Clears every index entry pointing at this party first, so members missing from after stop
    // resolving to it; for example, members {A, B} followed by after {A} leaves B unmapped.
    this.byMember.values().removeIf(id::equals);
    final Party live = dissolved ? null : after;
    // The party is dropped when it is dissolved, when after is null, or when no member passes
    // here.
    if (live == null || live.memberIds().stream().noneMatch(here)) {
      this.parties.remove(id);
      return;
    }
    this.parties.put(id, live);
    // put overwrites a member's earlier mapping, so a player is indexed under at most one party.
    for (final UUID member : live.memberIds()) {
      this.byMember.put(member, id);
    }
  }

  /**
   * Forgets a player's party when they quit, unless another of its members on this backend keeps it alive.
   */
  public synchronized void forget(final UUID player, final Predicate<UUID> here) {
    final UUID id = this.byMember.get(player);
    if (id == null) {
      return;
    }
    final Party party = this.parties.get(id);
    if (party == null
        || party.memberIds().stream().noneMatch(member -> !member.equals(player) && here.test(member))) {
      this.parties.remove(id);
      this.byMember.values().removeIf(id::equals);
    }
  }

  /**
   * True only for a JSON boolean true; the string "true" or a number counts as false.
   */
  private static boolean flag(final JsonElement element) {
    return element != null
        && element.isJsonPrimitive()
        && element.getAsJsonPrimitive().isBoolean()
        && element.getAsBoolean();
  }

  /**
   * A missing or non-primitive element gives "", so callers compare without null checks.
   */
  private static String text(final JsonElement element) {
    return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
  }

  /**
   * Empty or malformed text yields null instead of throwing.
   */
  private static UUID uuid(final JsonElement element) {
    try {
      final String raw = text(element);
      return raw.isEmpty() ? null : UUID.fromString(raw);
    } catch (final IllegalArgumentException ex) {
      return null;
    }
  }
}
